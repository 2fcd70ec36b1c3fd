/*
 * Holds one lazily created, app-wide Media3 SimpleCache in a private cache subfolder, limited to
 * 200 MB with least-recently-used eviction.
 */
package com.rensavan.app

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

object ExoPlayerCache {
    var cache: SimpleCache? = null
        private set

    /**
     * Synchronized so concurrent first calls cannot build two SimpleCache instances over the same
     * folder, which Media3 does not allow.
     */
    @Synchronized
    fun getInstance(context: Context): SimpleCache {
        if (cache == null) {
            val cacheDir = File(context.cacheDir, "exoplayer_media_cache")
            val evictor = LeastRecentlyUsedCacheEvictor(200L * 1024 * 1024) // 200MB
            val databaseProvider = StandaloneDatabaseProvider(context)
            cache = SimpleCache(cacheDir, evictor, databaseProvider)
        }
        return cache!!
    }
}
