/*
 * Dismisses the download snackbar and shows the exception as a short, friendly toast.
 */
package com.rensavan.app

import android.widget.Toast
import com.google.android.material.snackbar.Snackbar

fun MovieDetailActivity.showDownloadError(snackbar: Snackbar, e: Exception) {
    snackbar.dismiss()
    Toast.makeText(this, AppErrors.friendly(e), Toast.LENGTH_SHORT).show()
}
