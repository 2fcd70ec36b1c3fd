/*
 * Loads a download's duration off the main thread, then writes it into a recycled list row as
 * h:mm:ss or mm:ss, or hides the duration view when no positive duration is found.
 */
package com.rensavan.app

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.rensavan.app.db.DownloadEntity

internal suspend fun bindDownloadDuration(
        fragment: DownloadsFragment,
        holder: DownloadsFragment.DownloadedAdapter.ViewHolder,
        currentId: String,
        item: DownloadEntity
    ) {
        val duration = withContext(Dispatchers.IO) { loadDurationMs(fragment, item) }

        // Prevent view recycling issues
        if (holder.itemView.tag != currentId) return

        if (duration > 0) {
            // For example, 3,725,000 ms gives 3725 s, which is 1 hour, 2 minutes and 5 seconds,
            // shown as 1:02:05.
            val totalSeconds = duration / 1000
            val hours = totalSeconds / 3600
            val minutes = (totalSeconds % 3600) / 60
            val seconds = totalSeconds % 60
            holder.tvDuration.text = if (hours > 0) {
                String.format("%d:%02d:%02d", hours, minutes, seconds)
            } else {
                String.format("%02d:%02d", minutes, seconds)
            }
        } else {
            holder.tvDuration.visibility = View.GONE
        }
    }
