package com.rensavan.app

/**
 * Skips player setup once the activity is closing.
 */
private suspend fun MovieDetailActivity.playTrailer(trailerUrl: String) {
    if (!isDestroyed && !isFinishing) {
        initTrailerPlayer(trailerUrl)
    }
}
