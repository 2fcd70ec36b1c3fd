/*
 * Adds the movie and series sections to the home feed, skipping any empty list, and only while the
 * fragment is added.
 */
package com.rensavan.app

internal suspend fun HomeFragment.addFeedSections(moviesList: List<Movie>, base: String, seriesList: List<Movie>) {
    if (isAdded) {
    // Each section link has no page number; fetchFeedPair asks for page 1 of these same tab ids.
    if (moviesList.isNotEmpty()) homeFeedAdapter.addSection("New Movies", "$base?action=home&tabId=2", moviesList)
    if (seriesList.isNotEmpty()) homeFeedAdapter.addSection("Popular Series", "$base?action=home&tabId=1", seriesList)
    }
}
