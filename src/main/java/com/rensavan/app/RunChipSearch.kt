/*
 * Starts a search for a chosen term: it records the term as current and saved, switches the screen
 * to a loading state with emptied results, then hands off to the fragment's search.
 */
package com.rensavan.app

import android.view.View

internal suspend fun runChipSearch(fragment: SearchFragment, term: String) {
    fragment.isSearching = true
    fragment.currentSearchQuery = term

    fragment.saveSearchQuery(term)

    fragment.layoutRecommendations.visibility = View.GONE
    fragment.searchSpinner.visibility = View.VISIBLE
    fragment.searchLoadingContainer.visibility = View.VISIBLE
    fragment.tvSearchLoading.text = "Searching for \"$term\"..."
    fragment.searchEmptyContainer.visibility = View.GONE
    fragment.searchAdapter.clearMovies()
    fragment.rvSearchResults.adapter = fragment.searchAdapter

    fragment.search(term)
}
