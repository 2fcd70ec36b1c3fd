/*
 * There is one watch_history row per movieId, so inserting progress for the same movie replaces
 * the earlier row.
 */
package com.rensavan.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "watch_history")
data class HistoryEntity(
    @PrimaryKey val movieId: String,
    val title: String,
    val coverUrl: String,
    val isSeries: Boolean,
    val progress: Long,
    val duration: Long,
    val timestamp: Long
)
