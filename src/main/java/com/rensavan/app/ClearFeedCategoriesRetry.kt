/*
 * Empties the feed's category list when the fragment is still added.
 */
package com.rensavan.app

internal suspend fun HomeFragment.clearFeedCategoriesRetry() {
    if (isAdded) homeFeedAdapter.setCategories(emptyList())
}
