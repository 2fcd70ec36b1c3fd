/*
 * Each row in the downloads table is keyed by downloadId, so several rows may share a movieId or
 * seriesId. Its status is the value AppDao compares against 16 to separate active downloads from
 * completed ones.
 */
package com.rensavan.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "downloads")
data class DownloadEntity(
    @PrimaryKey val downloadId: String,
    val movieId: String,
    val title: String,
    val coverUrl: String,
    val isSeries: Boolean,
    val seriesId: String,
    val seriesTitle: String,
    val episodeName: String,
    val episodeNumber: Int = 1,
    val status: Int,
    val progressBytes: Long,
    val totalBytes: Long,
    val filePath: String, // Local storage file path
    val url: String, // Remote download URL
    val timestamp: Long,
    val downloadSpeedBytes: Long
)
