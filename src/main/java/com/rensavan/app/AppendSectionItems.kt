package com.rensavan.app

/**
 * Items always go into the last section; ignored when detached.
 */
internal suspend fun HomeFragment.appendSectionItems(items: List<Movie>) {
    if (isAdded) {
    // An empty page means the section has no further pages to load
    if (items.isNotEmpty()) homeFeedAdapter.appendMoviesToLastSection(items) else hasMorePages = false
    }
}
