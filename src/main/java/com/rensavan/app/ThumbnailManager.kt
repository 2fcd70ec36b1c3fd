/*
 * Keeps one JPEG per movie id in the app-private "thumbnails" directory and downloads it in the
 * background. The call returns at once, and a non-empty file already on disk skips the network.
 * Errors are only printed, so the caller never learns whether the save succeeded.
 */
package com.rensavan.app

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Request

object ThumbnailManager {

    fun saveThumbnailAsync(context: Context, movieId: String, url: String) {
        // An empty url returns before any coroutine starts.
        if (url.isEmpty()) return

        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Create a directory for thumbnails
                val directory = context.getDir("thumbnails", Context.MODE_PRIVATE)
                val file = File(directory, "$movieId.jpg")

                // If already cached, skip
                if (file.exists() && file.length() > 0) return@launch

                val request = Request.Builder().url(url).build()
                val response = NetworkModule.client.newCall(request).execute()
                
                if (response.isSuccessful) {
                    response.body?.bytes()?.let { bytes ->
                        if (bytes.isNotEmpty()) {
                            // The whole body is written in one go, and an empty body writes no
                            // file.
                            FileOutputStream(file).use { outputStream ->
                                outputStream.write(bytes)
                            }
                        }
                    }
                } else response.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
