/*
 * Appends server search results to the Ugandan adapter, passing the list unchanged.
 */
package com.rensavan.app

fun HomeFragment.addUgandanSearchResults(serverResults: List<Movie>) {
    ugandanAdapter.addMovies(serverResults)
}
