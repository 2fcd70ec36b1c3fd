package com.rensavan.app

/**
 * Items always go into the last section; ignored when detached.
 */
internal suspend fun HomeFragment.appendSectionItems(pItems: List<Movie>) {
    if (isAdded) {
    // An empty page means the section has no further pages to load
    if (pItems.isNotEmpty()) homeFeedAdapter.appendMoviesToLastSection(pItems) else hasMorePages = false
    }
}
