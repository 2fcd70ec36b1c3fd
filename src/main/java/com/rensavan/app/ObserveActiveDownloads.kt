/*
 * Mirrors each emission of active downloads from the database into the fragment's header count and
 * downloading list.
 */
package com.rensavan.app

import com.rensavan.app.db.AppDao
import kotlinx.coroutines.flow.collectLatest

suspend fun observeActiveDownloads(
    dao: AppDao,
    fragment: DownloadsFragment,
) {
    dao.getActiveDownloads().collectLatest { list ->
        fragment.tvDownloadingHeader.text = "Downloading (${list.size})"
        fragment.downloadingAdapter.submitList(list)
    }
}
