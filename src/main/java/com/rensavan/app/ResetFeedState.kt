/*
 * Clears the feed and its section queue, and resets the paging and loading flags so the feed loads
 * again from the start.
 */
package com.rensavan.app

internal suspend fun HomeFragment.resetFeedState() {
    if (isAdded) {
    homeFeedAdapter.clear()
    homeSectionQueue.clear()
    homeSectionIndex = 0
    isLoadingSection = false
    isYouMayLikeAdded = false
    youMayLikePage = 1
    isLoadingYouMayLike = false
    }
}
