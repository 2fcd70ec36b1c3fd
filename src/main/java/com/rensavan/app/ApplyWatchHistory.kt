package com.rensavan.app

import android.view.View
import com.rensavan.app.db.HistoryEntity

internal fun applyWatchHistory(fragment: DownloadsFragment, list: List<HistoryEntity>) {
        // Assigned first so that loadDurationMs sees the new list when rows rebind.
        fragment.watchHistory = list
        fragment.historyAdapter.submitList(list)
        // Also refresh downloaded list so durations taken from history are picked up
        fragment.downloadedAdapter.notifyDataSetChanged()
        
        // requireView throws if the fragment's view does not exist.
        val btnHistoryAll = fragment.requireView().findViewById<View>(R.id.btn_history_all)
        btnHistoryAll.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
    }
