/*
 * When attached, clears the section-loading flag and rechecks the feed viewport.
 */
package com.rensavan.app

internal fun HomeFragment.finishSectionLoad() {
    if (!isAdded) return
    isLoadingSection = false
    checkHomeFeedViewport()
}
