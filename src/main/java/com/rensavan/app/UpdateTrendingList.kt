/*
 * Appends to or replaces the trending list depending on isLoadMore, then clears the loading flag;
 * does nothing once detached.
 */
package com.rensavan.app

internal fun updateTrendingList(fragment: SearchFragment, isLoadMore: Boolean, list: List<Movie>) {
    if (!fragment.isAdded) return
    if (isLoadMore) fragment.trendingAdapter.addMovies(list) else fragment.trendingAdapter.updateMovies(list)
    fragment.isLoadingTrending = false
}
