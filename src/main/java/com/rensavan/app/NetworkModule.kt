/*
 * Holds one OkHttp client, built on first use with 15-second connect and 30-second read timeouts,
 * for both activities.
 */
package com.rensavan.app

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** The app's one shared OkHttp client. */
object NetworkModule {
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
