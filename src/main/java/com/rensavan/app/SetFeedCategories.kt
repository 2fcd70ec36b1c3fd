/*
 * Puts a fixed list of category names on the feed while the fragment is added.
 */
package com.rensavan.app

internal suspend fun HomeFragment.setFeedCategories() {
    if (isAdded) homeFeedAdapter.setCategories(listOf("All", "Junior", "Emmy", "Jingo", "Ice P", "Kevo"))
}
