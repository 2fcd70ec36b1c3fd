/*
 * Declares the Room database that holds both entity tables at schema version 2 and hands out one
 * shared instance through getDatabase. Databases still at version 1 run MIGRATION_1_2 when they
 * are opened.
 */
package com.rensavan.app.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [DownloadEntity::class, HistoryEntity::class],
    version = 2,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun appDao(): AppDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing rows get episodeNumber 1, matching the DownloadEntity default, and the
                // DEFAULT is required for a NOT NULL column added to a table that already has
                // rows.
                database.execSQL("ALTER TABLE downloads ADD COLUMN episodeNumber INTEGER NOT NULL DEFAULT 1")
            }
        }

        /**
         * Double-checked singleton: INSTANCE is read again inside the lock, so only one database
         * is built; the application context is what keeps it alive.
         */
        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "rensavan_database"
                )
                .addMigrations(MIGRATION_1_2)
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
