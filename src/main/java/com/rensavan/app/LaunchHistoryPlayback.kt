/*
 * Fetches the download whose id equals the history entry's movieId on the caller's dispatcher,
 * then switches to the main thread to launch playback with it, even if it is null.
 */
package com.rensavan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.rensavan.app.db.AppDatabase
import com.rensavan.app.db.HistoryEntity

internal suspend fun launchHistoryPlayback(fragment: DownloadsFragment, item: HistoryEntity) {
        val context = fragment.requireContext()
        val db = AppDatabase.getDatabase(context)
        val download = db.appDao().getDownloadById(item.movieId)
        withContext(Dispatchers.Main) {
            startHistoryPlayback(fragment, item, download)
        }
    }
