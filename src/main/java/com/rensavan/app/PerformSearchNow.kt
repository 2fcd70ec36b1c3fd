package com.rensavan.app

import android.view.View

/**
 * Empty queries return before any state or views change.
 */
internal suspend fun SearchFragment.performSearchNow(query: String) {
        if (query.isEmpty()) return
        
        // Mark as searching
        isSearching = true
        // Stored so applySearchResults can drop results from an older query.
        currentSearchQuery = query
        
        // Save search query
        saveSearchQuery(query)
        
        // Hide recommendations during search
        layoutRecommendations.visibility = View.GONE
        
        // Loading overlay with spinner + text
        searchSpinner.visibility = View.VISIBLE
        searchLoadingContainer.visibility = View.VISIBLE
        tvSearchLoading.text = "Searching for \"$query\"..."
        searchEmptyContainer.visibility = View.GONE
        
        // Clear results for new search
        searchAdapter.clearMovies()
        // Reattaches the adapter so the list shows the emptied adapter at once.
        rvSearchResults.adapter = searchAdapter
        
        search(query)
    }
