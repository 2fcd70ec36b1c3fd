package com.rensavan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Marks the Ugandan list as exhausted and clears the paginating flag; both writes happen on the
 * main thread and only while the fragment is added.
 */
suspend fun HomeFragment.endUgandanPaging() {
    try {
        // No further pages are fetched; mark the list as exhausted.
        withContext(Dispatchers.Main) {
            // Skipped when the fragment is detached, so its state is not touched.
            if (isAdded) hasMorePages = false
        }

    } catch (_: Exception) {
        // ignore error in load
    } finally {
        withContext(Dispatchers.Main) {
            // Always cleared, even on failure, so pagination can be triggered again.
            if (isAdded) isUgandanPaginating = false
        }
    }
}
