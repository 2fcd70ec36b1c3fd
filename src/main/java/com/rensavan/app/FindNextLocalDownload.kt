package com.rensavan.app

import com.rensavan.app.db.AppDatabase
import com.rensavan.app.db.DownloadEntity

/** Returns the completed local download of this series with the next later episode number. */
suspend fun PlayerActivity.findNextLocalDownload(db: AppDatabase): DownloadEntity? {
    // Matches by series id, or by title when movieTitle is non-empty; the lowest later episode wins.
    return db.appDao().getAllCompletedDownloadsSync().filter { dl ->
        dl.isSeries &&
                (dl.seriesId == movieId || (movieTitle.isNotEmpty() && (dl.seriesTitle.equals(movieTitle, ignoreCase = true) || dl.title.contains(movieTitle, ignoreCase = true)))) &&
                dl.episodeNumber > currentEpisode
    }.minByOrNull { it.episodeNumber }
}
