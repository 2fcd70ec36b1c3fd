/*
 * On the main thread, and only while the activity is neither destroyed nor finishing, dismisses
 * the optional loading snackbar and toasts a friendly message built from the exception.
 */
package com.rensavan.app

import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MovieDetailActivity.showDownloadFailure(
    loadingSnackbar: Snackbar?,
    e: Exception
) {
    withContext(Dispatchers.Main) {
        if (!isDestroyed && !isFinishing) {
            loadingSnackbar?.dismiss()
            Toast.makeText(this@showDownloadFailure, AppErrors.friendly(e), Toast.LENGTH_SHORT).show()
        }
    }
}
