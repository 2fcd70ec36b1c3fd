package com.rensavan.app

import kotlinx.coroutines.delay

/**
 * Waits 200 ms before searching, then skips the call when the query is empty.
 */
internal suspend fun SearchFragment.delayedSearch(query: String) {
    delay(200)
    
    // Only search for a non-empty query
    if (query.isNotEmpty()) {
        search(query)
    }
}
