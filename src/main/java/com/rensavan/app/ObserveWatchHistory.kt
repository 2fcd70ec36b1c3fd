/*
 * Hands each watch-history emission to applyWatchHistory, and a newer emission cancels unfinished
 * handling of the previous one.
 */
package com.rensavan.app

import com.rensavan.app.db.AppDao
import kotlinx.coroutines.flow.collectLatest

suspend fun observeWatchHistory(
    dao: AppDao,
    fragment: DownloadsFragment,
) {
    dao.getWatchHistory().collectLatest { history ->
        applyWatchHistory(fragment, history)
    }
}
