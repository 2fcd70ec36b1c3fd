/*
 * Clears both loading flags, and does nothing when the fragment is not attached.
 */
package com.rensavan.app

internal suspend fun HomeFragment.resetYouMayLikeLoading() {
    if (!isAdded) return
    isLoadingYouMayLike = false
    isLoadingSection = false
}
