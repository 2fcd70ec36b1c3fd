/*
 * Switches to the main thread and, unless the activity is destroyed or finishing, dismisses the
 * optional loading snackbar and shows a short toast with the content-unavailable text. The
 * lifecycle check keeps it from showing UI on an activity that is already going away.
 */
package com.rensavan.app

import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MovieDetailActivity.showUnavailableMessage(loadingSnackbar: Snackbar?) {
    withContext(Dispatchers.Main) {
        if (!isDestroyed && !isFinishing) {
            loadingSnackbar?.dismiss()
            Toast.makeText(
                this@showUnavailableMessage,
                AppErrors.CONTENT_UNAVAILABLE,
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
