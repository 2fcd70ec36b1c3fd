package com.rensavan.app

import com.rensavan.app.db.AppDatabase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prefers a completed local download of a later episode; otherwise streams currentEpisode + 1.
 * Both paths restart playback at zero.
 */
suspend fun PlayerActivity.playNextEpisode() {
    val db = AppDatabase.getDatabase(this)
    val nextLocalFile = withContext(Dispatchers.IO) { findNextLocalDownload(db) }

    if (nextLocalFile != null) {
        currentEpisode = nextLocalFile.episodeNumber
        localFilePath = nextLocalFile.filePath
        episodeName = nextLocalFile.episodeName
        savedPlaybackPosition = 0L
        loadStream()
    } else {
        // Only the number is known, so the name is cleared and the stream is fetched remotely.
        currentEpisode++
        episodeName = ""
        localFilePath = null
        savedPlaybackPosition = 0L
        loadStream()
    }
}
