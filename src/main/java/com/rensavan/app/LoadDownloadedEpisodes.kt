/*
 * Returns the completed downloads that are series episodes of the title now open in the player.
 */
package com.rensavan.app

import com.rensavan.app.db.AppDatabase
import com.rensavan.app.db.DownloadEntity

suspend fun PlayerActivity.loadDownloadedEpisodes(db: AppDatabase): List<DownloadEntity> {
    return db.appDao().getAllCompletedDownloadsSync().filter { 
        // The empty-title check is needed because contains("") is true for every title, so every
        // series download would match.
        it.isSeries && (
            it.seriesId == movieId || 
            (movieTitle.isNotEmpty() && (
                it.seriesTitle.equals(movieTitle, true) || 
                it.title.contains(movieTitle, true)
            ))
        ) 
    }
}
