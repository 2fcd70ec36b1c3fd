/*
 * Shows search results in the Ugandan adapter only when they belong to the latest query.
 */
package com.rensavan.app

internal fun HomeFragment.publishUgandanSearchResults(query: String, results: List<Movie>) {
        if (currentUgandanSearchQuery == query) {
            ugandanAdapter.clear()
            ugandanAdapter.addSection("Search Results", results)
        }
    }
