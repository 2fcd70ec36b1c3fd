/*
 * Adds non-empty You May Like results: the first batch creates a grid section, later batches
 * extend the last section, and each batch advances the page counter.
 */
package com.rensavan.app

internal suspend fun HomeFragment.appendYouMayLikeSection(filtered: List<Movie>, apiUrl: String) {
    if (!isAdded) return
    if (filtered.isNotEmpty()) {
        if (!isYouMayLikeAdded) {
            homeFeedAdapter.addSection("⭐ You May Like", apiUrl, filtered, isGridMode = true)
            isYouMayLikeAdded = true
        } else {
            homeFeedAdapter.appendMoviesToLastSection(filtered)
        }
        youMayLikePage++
    }
}
