/*
 * On the main thread, unless the activity is destroyed or finishing, dismisses any loading
 * snackbar and, when showPopup is true, shows the download-started popup with argument 1.
 */
package com.rensavan.app

import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MovieDetailActivity.showDownloadStarted(
    loadingSnackbar: Snackbar?,
    showPopup: Boolean
) {
    withContext(Dispatchers.Main) {
        if (!isDestroyed && !isFinishing) {
            loadingSnackbar?.dismiss()
            if (showPopup) {
                showDownloadStartedPopup(1)
            }
        }
    }
}
