/*
 * Shows a finished search's movie list, dropping it when the fragment is detached or the query no
 * longer matches the current one, case ignored.
 */
package com.rensavan.app

import android.view.View

internal suspend fun SearchFragment.applySearchResults(query: String, list: List<Movie>) {
        if (!isAdded) return
        // Only apply if still searching for this query
        if (!isSearching || !currentSearchQuery.equals(query, ignoreCase = true)) return
        
        searchSpinner.visibility = View.GONE
        searchLoadingContainer.visibility = View.GONE
        
        searchAdapter.updateMovies(list)
        // An empty list swaps the results view for the empty-state container.
        if (list.isEmpty()) {
            searchEmptyContainer.visibility = View.VISIBLE
            rvSearchResults.visibility = View.GONE
        } else {
            searchEmptyContainer.visibility = View.GONE
            rvSearchResults.visibility = View.VISIBLE
            
            fetchMissingDescriptions(list)
        }
    }
