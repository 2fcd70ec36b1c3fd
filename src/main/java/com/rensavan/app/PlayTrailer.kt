/*
 * Starts the trailer player unless the activity is finishing or destroyed.
 */
package com.rensavan.app

internal suspend fun MovieDetailActivity.playTrailer(trailerUrl: String) {
    if (!isDestroyed && !isFinishing) {
        initTrailerPlayer(trailerUrl)
    }
}
