/*
 * Lazily builds one shared Cronet engine on first request and returns that same engine afterwards.
 */
package com.rensavan.app.download

import android.content.Context
import org.chromium.net.CronetEngine

object CronetManager {
    @Volatile
    private var instance: CronetEngine? = null

    fun getEngine(context: Context): CronetEngine {
        return instance ?: synchronized(this) {
            // Checked again under the lock so two racing first calls build only one engine.
            instance ?: buildEngine(context).also { instance = it }
        }
    }

    private fun buildEngine(context: Context): CronetEngine {
        // The application context is used so the cached engine never keeps a shorter-lived
        // context.
        return CronetEngine.Builder(context.applicationContext)
            .enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISABLED, 0)
            .enableQuic(true)
            .enableBrotli(true)
            .enableHttp2(true)
            .build()
    }
}
