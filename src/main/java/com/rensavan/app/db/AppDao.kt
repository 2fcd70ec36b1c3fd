/*
 * Room access methods for the downloads and watch_history tables. Flow-returning queries emit
 * again whenever their table changes, while the suspend "Sync" methods return a single snapshot.
 * Downloads are split by status: values below 16 are listed as active and exactly 16 as completed,
 * so higher values appear in neither list.
 */
package com.rensavan.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface AppDao {

    // --- Downloads ---
    @Query("SELECT * FROM downloads WHERE status < 16 ORDER BY timestamp DESC")
    fun getActiveDownloads(): Flow<List<DownloadEntity>>

    @Query("SELECT * FROM downloads WHERE status = 16 ORDER BY timestamp DESC")
    fun getCompletedDownloads(): Flow<List<DownloadEntity>>

    @Query("SELECT * FROM downloads WHERE status = 16")
    suspend fun getAllCompletedDownloadsSync(): List<DownloadEntity>

    @Query("SELECT * FROM downloads WHERE seriesId = :seriesId AND status = 16 ORDER BY episodeNumber ASC")
    fun getCompletedEpisodesForSeries(seriesId: String): Flow<List<DownloadEntity>>

    @Query("SELECT * FROM downloads WHERE seriesId = :seriesId AND status = 16")
    suspend fun getCompletedEpisodesForSeriesSync(seriesId: String): List<DownloadEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM downloads WHERE downloadId = :downloadId LIMIT 1")
    suspend fun getDownloadById(downloadId: String): DownloadEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDownload(download: DownloadEntity)

    /**
     * Matches by the downloadId primary key and changes nothing if no such row exists, whereas
     * insertDownload replaces an existing row.
     */
    @Update
    suspend fun updateDownload(download: DownloadEntity)

    @Query("DELETE FROM downloads WHERE downloadId = :downloadId")
    suspend fun deleteDownload(downloadId: String)

    /**
     * Changes only the status column and leaves progress, speed and the other fields as stored.
     */
    @Query("UPDATE downloads SET status = :status WHERE downloadId = :downloadId")
    suspend fun updateDownloadStatus(downloadId: String, status: Int)


    // --- Watch Progress History ---
    @Query("SELECT * FROM watch_history ORDER BY timestamp DESC")
    fun getWatchHistory(): Flow<List<HistoryEntity>>

    @Query("SELECT * FROM watch_history WHERE movieId = :movieId LIMIT 1")
    suspend fun getHistorySync(movieId: String): HistoryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(history: HistoryEntity)

    @Query("DELETE FROM watch_history WHERE movieId = :movieId")
    suspend fun deleteHistory(movieId: String)

    /**
     * Removes every history row, so the getWatchHistory flow then emits an empty list.
     */
    @Query("DELETE FROM watch_history")
    suspend fun clearAllHistory()
}
