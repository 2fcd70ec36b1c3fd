/*
 * Finds a download's duration in milliseconds, first from the watch history and then from the
 * local file's metadata, returning 0 when neither gives one; bindDownloadDuration calls it on the
 * IO dispatcher.
 */
package com.rensavan.app

import android.media.MediaMetadataRetriever
import android.os.Environment
import com.rensavan.app.db.DownloadEntity
import java.io.File

internal fun loadDurationMs(fragment: DownloadsFragment, item: DownloadEntity): Long {
        return try {
            // Series history rows are keyed as seriesId_episodeNumber, so series 42 episode 3
            // matches history id 42_3.
            val uniqueId = if (item.isSeries) "${item.seriesId}_${item.episodeNumber}" else item.movieId
            val hist = fragment.watchHistory.find { it.movieId == uniqueId }
            if (hist != null && hist.duration > 0) {
                hist.duration
            } else {
                // Fallback: extract from local file if it's MP4
                if (item.url.contains(".m3u8") || item.filePath.endsWith(".ts")) {
                    // HLS playlists and .ts segments are not probed and yield 0.
                    0L
                } else {
                    val file = File(fragment.requireContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES), item.filePath)
                    if (file.exists()) {
                        val retriever = MediaMetadataRetriever()
                        val durationStr = try {
                            retriever.setDataSource(file.absolutePath)
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        } finally { retriever.release() }
                        durationStr?.toLongOrNull() ?: 0L
                    } else {
                        0L
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure, such as an unreadable file or a detached fragment in requireContext,
            // reports 0, so the row hides its duration.
            0L
        }
    }
