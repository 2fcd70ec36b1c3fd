/*
 * Loads home content for the current category, then hides the loading bar on the main thread.
 */
package com.rensavan.app

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun HomeFragment.loadContent() {
        try {
            // "ugandan" uses its own catalog loader; any other category goes to the feed loader.
            if (currentCategory == "ugandan") {
                loadUgandanCatalog()
            } else {
                loadFeed(currentCategory)
            }
        } catch (e: Exception) {
            Log.e("PicaHome", "loadContent error: ${e.message}")
            withContext(Dispatchers.Main) {
                showOfflineIfEmpty()
            }
        } finally {
            // Runs on success and failure alike, so the bar never stays up.
            withContext(Dispatchers.Main) {
                hideLoadingBar()
            }
        }
    }
