/*
 * Turns each emission of completed downloads into a mixed display list, with standalone files kept
 * as entries and series episodes collapsed into one folder per series id, all ordered newest first
 * before reaching the adapter.
 */
package com.rensavan.app

import com.rensavan.app.db.AppDao
import com.rensavan.app.db.DownloadEntity
import kotlinx.coroutines.flow.collectLatest

suspend fun observeCompletedDownloads(
    dao: AppDao,
    fragment: DownloadsFragment,
) {
    dao.getCompletedDownloads().collectLatest { list ->
        val displayList = mutableListOf<Any>()
        val seriesGroups = mutableMapOf<String?, MutableList<DownloadEntity>>()

        for (item in list) {
            if (item.isSeries) {
                // The map key is nullable, so all series items with a null seriesId land in one
                // shared group.
                seriesGroups.getOrPut(item.seriesId) { mutableListOf() }.add(item)
            } else {
                displayList.add(item)
            }
        }

        // Add folders for series groups that have at least one item
        for ((_, episodes) in seriesGroups) {
            // Each group holds at least one episode, because getOrPut creates it only while adding
            // an item, so the folder's title and cover come from its first episode.
            val first = episodes[0]
            val totalSize = episodes.sumOf { it.totalBytes }
            val folder = DownloadsFragment.FolderItem(
                seriesId      = first.seriesId,
                seriesTitle   = first.seriesTitle,
                coverUrl      = first.coverUrl,
                episodeCount  = episodes.size,
                totalSizeBytes= totalSize,
                episodes      = episodes.sortedWith(EpisodeNumberComparator())
            )
            displayList.add(folder)
        }

        if (displayList.size > 1) {
            // Newest first: files by their timestamp, folders by their newest episode's.
            displayList.sortByDescending {
                when (it) {
                    is DownloadEntity -> it.timestamp
                    is DownloadsFragment.FolderItem -> it.episodes.maxOf { e -> e.timestamp }
                    else -> 0L
                }
            }
        }

        // The header counts raw downloads, not rows: five episodes in one folder plus two files
        // shows 7, while the list has 3 rows.
        fragment.tvDownloadedHeader.text = "Downloaded (${list.size})"
        fragment.downloadedAdapter.submitList(displayList)
    }
}
