/*
 * Empties the feed's category list, only while the fragment is added.
 */
package com.rensavan.app

internal suspend fun HomeFragment.clearFeedCategories() {
    if (isAdded) homeFeedAdapter.setCategories(emptyList())
}
