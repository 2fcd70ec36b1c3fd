package com.rensavan.app

import com.rensavan.app.db.AppDatabase
import com.rensavan.app.db.DownloadEntity

/** Returns the first completed local download of this series with a later episode number. */
private suspend fun PlayerActivity.findNextLocalDownload(db: AppDatabase): DownloadEntity? {
    // Matches by series id, or by title when movieTitle is non-empty; returns the first hit in DAO
    // order, not necessarily the lowest later episode.
    return db.appDao().getAllCompletedDownloadsSync().find { dl ->
        dl.isSeries &&
                (dl.seriesId == movieId || (movieTitle.isNotEmpty() && (dl.seriesTitle.equals(movieTitle, ignoreCase = true) || dl.title.contains(movieTitle, ignoreCase = true)))) &&
                dl.episodeNumber > currentEpisode
    }
}
