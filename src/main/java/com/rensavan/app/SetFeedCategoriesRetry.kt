/*
 * Puts the fixed category names on the feed, only while the fragment is added.
 */
package com.rensavan.app

internal suspend fun HomeFragment.setFeedCategoriesRetry() {
    if (isAdded) homeFeedAdapter.setCategories(listOf("All", "Junior", "Emmy", "Jingo", "Ice P", "Kevo"))
}
