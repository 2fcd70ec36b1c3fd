package com.rensavan.app

import android.content.Intent
import android.util.Base64
import com.rensavan.app.db.DownloadEntity
import com.rensavan.app.db.HistoryEntity
import com.rensavan.app.download.DownloadService

internal fun startHistoryPlayback(
            fragment: DownloadsFragment,
            item: HistoryEntity,
            download: DownloadEntity?
    ) {
        // Bail out when detached, because requireContext would throw.
        if (!fragment.isAdded) return
        val intent = Intent(fragment.requireContext(), PlayerActivity::class.java)
        var movieIdStr = item.movieId
        // Series history ids look like "seriesId_episode". Only the part before the last "_" is
        // passed on as the id (series ids such as "ug_304" hold one themselves).
        if (item.isSeries && movieIdStr.contains("_")) {
            // The player starts at the episode after the "_" (1 when it reads none).
            intent.putExtra("episode", movieIdStr.substringAfterLast("_").toIntOrNull() ?: 1)
            movieIdStr = movieIdStr.substringBeforeLast("_")
        }
        intent.putExtra("movie_id", movieIdStr)
        intent.putExtra("title", item.title)
        intent.putExtra("is_series", item.isSeries)
        intent.putExtra("movie_cover", item.coverUrl)
        // The local path is sent only when the download is completed (status 16, as in AppDao).
        if (download != null && download.status == DownloadService.STATUS_COMPLETED) {
            intent.putExtra("local_file_path", download.filePath)
        }

        // Detect Uganda, check raw movieId and also base64 decoded form to ensure it's properly flagged
        val isUg = movieIdStr.startsWith("ug_") ||
                try {
                    // If the id is not valid Base64, decoding throws, and that counts as not
                    // flagged.
                    String(Base64.decode(movieIdStr, Base64.DEFAULT), Charsets.UTF_8).startsWith("ug_")
                } catch (_: Exception) { false }
        intent.putExtra("is_ugandan", isUg)
        fragment.startActivity(intent)
    }
