/*
 * Advances the home section counter, skipping when the fragment is detached.
 */
package com.rensavan.app

internal fun HomeFragment.advanceSectionIndex() {
    if (!isAdded) return
    homeSectionIndex++
}
