package com.rensavan.app

import com.rensavan.app.db.AppDatabase

/**
 * Checks whether a later episode of this series is among the completed downloads.
 */
suspend fun hasNextLocalEpisode(db: AppDatabase, activity: PlayerActivity): Boolean {
    val all = db.appDao().getAllCompletedDownloadsSync()
    // A series matches by id, or by title when the current title is non-empty; only higher episode
    // numbers count.
    return all.any { e ->
        e.isSeries && (e.seriesId == activity.movieId || (activity.movieTitle.isNotEmpty() && (e.seriesTitle.equals(activity.movieTitle, true) || e.title.contains(activity.movieTitle, true)))) && e.episodeNumber > activity.currentEpisode
    }
}
