/*
 * Stores the given history list in the activity's watchHistory property.
 */
package com.rensavan.app

import com.rensavan.app.db.HistoryEntity

fun MovieDetailActivity.updateWatchHistory(list: List<HistoryEntity>) {
    watchHistory = list
}
