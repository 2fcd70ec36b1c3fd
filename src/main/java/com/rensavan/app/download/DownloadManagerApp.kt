package com.rensavan.app.download

import android.content.Context
import android.content.Intent
import android.os.Build
import com.rensavan.app.ThumbnailManager
import com.rensavan.app.db.AppDatabase
import com.rensavan.app.db.DownloadEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object DownloadManagerApp {

    fun enqueueDownload(
        context: Context,
        movieId: String,
        title: String,
        coverUrl: String,
        isSeries: Boolean,
        seriesId: String = "",
        seriesTitle: String = "",
        episodeName: String = "",
        episodeNumber: Int = 1,
        url: String,
        filePath: String
    ) {
        // Series episodes are keyed by series and episode number, so "s1" with episode 2 gives
        // "s1_2", the id watch history and the series folder use.
        val downloadId = if (isSeries) "${seriesId}_${episodeNumber}" else movieId

        CoroutineScope(Dispatchers.IO).launch {
            val dao = AppDatabase.getDatabase(context).appDao()
            val existing = dao.getDownloadById(downloadId)
            // A failed entry, or no entry at all, falls through and a fresh row with status 0
            // and zero progress is written.
            if (existing != null && existing.status <= DownloadService.STATUS_COMPLETED) {
                return@launch // An active (< 16) or completed (16) entry is left untouched
            }

            // Movies fill the series fields with their own id and title and use episode number 1,
            // so grouping by series also covers movies.
            val entity = DownloadEntity(
                downloadId = downloadId,
                movieId = movieId,
                title = title,
                coverUrl = coverUrl,
                isSeries = isSeries,
                seriesId = if (isSeries) seriesId else movieId,
                seriesTitle = if (isSeries) seriesTitle else title,
                episodeName = if (isSeries) episodeName else "",
                episodeNumber = if (isSeries) episodeNumber else 1,
                status = 0,
                progressBytes = 0L,
                totalBytes = 0L,
                filePath = filePath,
                url = url,
                timestamp = System.currentTimeMillis(),
                downloadSpeedBytes = 0L
            )

            dao.insertDownload(entity)
            
            // Save thumbnails for the download and, for series, the series itself
            ThumbnailManager.saveThumbnailAsync(context, downloadId, coverUrl)
            // The series cover is stored under the series id as well, so the series keeps a
            // thumbnail apart from each episode's.
            if (isSeries) {
                ThumbnailManager.saveThumbnailAsync(context, seriesId, coverUrl)
            }

            // The service is started only after the row is inserted, so it can read that row by
            // id.
            startService(context, downloadId, "ACTION_START")
        }
    }

    fun pauseDownload(context: Context, downloadId: String) {
        startService(context, downloadId, "ACTION_PAUSE")
    }

    fun resumeDownload(context: Context, downloadId: String) {
        startService(context, downloadId, "ACTION_RESUME")
    }

    fun cancelDownload(context: Context, downloadId: String) {
        startService(context, downloadId, "ACTION_CANCEL")
    }

    private fun startService(context: Context, downloadId: String, action: String) {
        val intent = Intent(context, DownloadService::class.java).apply {
            this.action = action
            putExtra("EXTRA_DOWNLOAD_ID", downloadId)
        }
        // From Android O, startForegroundService is used because plain startService is restricted
        // when the app is in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }
}
