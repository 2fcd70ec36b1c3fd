package com.rensavan.app.db

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDaoTest {
    private lateinit var db: AppDatabase
    private lateinit var dao: AppDao

    @Before
    fun open() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java)
            .allowMainThreadQueries().build()
        dao = db.appDao()
    }

    @After
    fun close() = db.close()

    private fun row(id: String, status: Int, seriesId: String = "", episode: Int = 1, time: Long = 0) =
        DownloadEntity(id, "m$id", "T$id", "", seriesId.isNotEmpty(), seriesId, "S", "Episode $episode", episode,
            status, 0, 0, "/f/$id", "http://x/$id", time, 0)

    @Test
    fun activeAndCompletedSplitOnStatus16() = runBlocking {
        dao.insertDownload(row("a", 0, time = 1))
        dao.insertDownload(row("b", 15, time = 2))
        dao.insertDownload(row("c", 16))
        assertEquals(listOf("b", "a"), dao.getActiveDownloads().first().map { it.downloadId })
        assertEquals(listOf("c"), dao.getCompletedDownloads().first().map { it.downloadId })
        dao.updateDownloadStatus("a", 16)
        assertEquals(setOf("a", "c"), dao.getAllCompletedDownloadsSync().map { it.downloadId }.toSet())
    }

    @Test
    fun seriesEpisodesComeInEpisodeOrderAndDeleteRemovesOne() = runBlocking {
        dao.insertDownload(row("s_3", 16, "s", 3))
        dao.insertDownload(row("s_1", 16, "s", 1))
        dao.insertDownload(row("s_2", 4, "s", 2))
        assertEquals(listOf(1, 3), dao.getCompletedEpisodesForSeries("s").first().map { it.episodeNumber })
        dao.deleteDownload("s_1")
        assertNull(dao.getDownloadById("s_1"))
    }

    @Test
    fun version1DatabaseMigratesWithEpisodeNumberOne() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val file = app.getDatabasePath("rensavan_database").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE downloads (downloadId TEXT NOT NULL, movieId TEXT NOT NULL, title TEXT NOT NULL, coverUrl TEXT NOT NULL, isSeries INTEGER NOT NULL, seriesId TEXT NOT NULL, seriesTitle TEXT NOT NULL, episodeName TEXT NOT NULL, status INTEGER NOT NULL, progressBytes INTEGER NOT NULL, totalBytes INTEGER NOT NULL, filePath TEXT NOT NULL, url TEXT NOT NULL, timestamp INTEGER NOT NULL, downloadSpeedBytes INTEGER NOT NULL, PRIMARY KEY(downloadId))")
            old.execSQL("CREATE TABLE watch_history (movieId TEXT NOT NULL, title TEXT NOT NULL, coverUrl TEXT NOT NULL, isSeries INTEGER NOT NULL, progress INTEGER NOT NULL, duration INTEGER NOT NULL, timestamp INTEGER NOT NULL, PRIMARY KEY(movieId))")
            old.execSQL("INSERT INTO downloads VALUES ('d', 'm', 'T', '', 0, '', '', '', 16, 5, 5, '/f', 'u', 1, 0)")
            old.version = 1
        }
        val instance = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        instance.set(null, null)
        val migrated = AppDatabase.getDatabase(app)
        assertEquals(1, migrated.appDao().getDownloadById("d")!!.episodeNumber)
        migrated.close()
        instance.set(null, null)
    }

    @Test
    fun historyReplacesByMovieIdAndClears() = runBlocking {
        dao.insertHistory(HistoryEntity("m", "T", "", false, 10, 100, 1))
        dao.insertHistory(HistoryEntity("m", "T", "", false, 50, 100, 2))
        assertEquals(50L, dao.getHistorySync("m")!!.progress)
        dao.clearAllHistory()
        assertEquals(0, dao.getWatchHistory().first().size)
    }
}
