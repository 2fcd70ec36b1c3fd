/*
 * Shows the cache size and free space as localized byte strings, doing nothing once the fragment
 * is detached.
 */
package com.rensavan.app

import android.text.format.Formatter

fun DownloadsFragment.applyStorageInfo(cacheSize: Long, available: Long) {
    if (!isAdded) return
    tvStorageCache.text = "Cache: ${Formatter.formatFileSize(requireContext(), cacheSize)}"
    tvStorageAvailable.text =
        "${Formatter.formatFileSize(requireContext(), available)} available"
}
