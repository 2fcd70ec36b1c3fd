/*
 * Clears the trending-loading flag, but only while the fragment is still attached.
 */
package com.rensavan.app

internal fun markTrendingLoadDone(fragment: SearchFragment) {
    if (!fragment.isAdded) return
    fragment.isLoadingTrending = false
}
