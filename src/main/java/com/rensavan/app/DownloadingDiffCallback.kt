/*
 * Compares two snapshots of in-progress downloads for RecyclerView's DiffUtil, matching rows by
 * downloadId and marking progress-only changes with a partial-update payload.
 */
package com.rensavan.app

import androidx.recyclerview.widget.DiffUtil
import com.rensavan.app.db.DownloadEntity

class DownloadingDiffCallback(
        private val oldList: List<DownloadEntity>,
        private val newList: List<DownloadEntity>
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldList.size
        override fun getNewListSize(): Int = newList.size
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].downloadId == newList[newItemPosition].downloadId
        }
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val o = oldList[oldItemPosition]
            val n = newList[newItemPosition]
            // A row counts as unchanged only when bytes, speed, status and title all match; other
            // fields are not compared.
            return o.progressBytes == n.progressBytes &&
                   o.totalBytes == n.totalBytes &&
                   o.downloadSpeedBytes == n.downloadSpeedBytes &&
                   o.status == n.status &&
                   o.title == n.title
        }
        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
            val o = oldList[oldItemPosition]
            val n = newList[newItemPosition]
            // A status or title change returns null, so the whole row rebinds; otherwise only
            // bytes or speed differ, which the progress payload signals.
            if (o.status != n.status || o.title != n.title) return null
            return "PAYLOAD_PROGRESS"
        }
    }
