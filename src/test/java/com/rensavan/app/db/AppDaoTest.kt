/*
 * Writes a version 1 database by hand with plain SQLite, then opens it through AppDatabase. It
 * checks that the migration gives an existing download an episodeNumber of 1.
 */
package com.rensavan.app.db

import android.database.sqlite.SQLiteDatabase
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDaoTest {
    @Test
    fun version1DatabaseMigratesWithEpisodeNumberOne() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // The file must sit where AppDatabase opens its database. mkdirs creates the databases
        // folder, which does not yet exist.
        val file = app.getDatabasePath("rensavan_database").apply { parentFile!!.mkdirs() }
        // use closes the raw handle before Room opens the same file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE downloads (downloadId TEXT NOT NULL, movieId TEXT NOT NULL, title TEXT NOT NULL, coverUrl TEXT NOT NULL, isSeries INTEGER NOT NULL, seriesId TEXT NOT NULL, seriesTitle TEXT NOT NULL, episodeName TEXT NOT NULL, status INTEGER NOT NULL, progressBytes INTEGER NOT NULL, totalBytes INTEGER NOT NULL, filePath TEXT NOT NULL, url TEXT NOT NULL, timestamp INTEGER NOT NULL, downloadSpeedBytes INTEGER NOT NULL, PRIMARY KEY(downloadId))")
            old.execSQL("CREATE TABLE watch_history (movieId TEXT NOT NULL, title TEXT NOT NULL, coverUrl TEXT NOT NULL, isSeries INTEGER NOT NULL, progress INTEGER NOT NULL, duration INTEGER NOT NULL, timestamp INTEGER NOT NULL, PRIMARY KEY(movieId))")
            // The downloads table has no episode column, so this row can get an episode number
            // only from the migration.
            old.execSQL("INSERT INTO downloads VALUES ('d', 'm', 'T', '', 0, '', '', '', 16, 5, 5, '/f', 'u', 1, 0)")
            // Sets SQLite's user_version. Room reads it to decide which migration to run.
            old.version = 1
        }
        val instance = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        // Cleared so getDatabase opens the file now instead of returning an instance cached
        // earlier.
        instance.set(null, null)
        val migrated = AppDatabase.getDatabase(app)
        // !! fails if the migration lost the row.
        assertEquals(1, migrated.appDao().getDownloadById("d")!!.episodeNumber)
        migrated.close()
        // Closed and cleared so later tests open the database fresh.
        instance.set(null, null)
    }
}
