/*
 * Redraws each row of an updated batch with the description payload, only while the fragment is
 * attached and searching; movies not found (-1) are skipped.
 */
package com.rensavan.app

internal fun updateMissingDescriptionRows(fragment: SearchFragment, batch: List<Movie>) {
    if (fragment.isAdded && fragment.isSearching) {
        batch.forEach { movie ->
            val idx = fragment.searchAdapter.findMovieIndex(movie.id)
            if (idx != -1) {
                fragment.searchAdapter.notifyItemChanged(idx, "PAYLOAD_DESC")
            }
        }
    }
}
