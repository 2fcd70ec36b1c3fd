/*
 * Dismisses the snackbar, then starts the download and returns its Job for tracking or cancelling.
 */
package com.rensavan.app

import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Job

fun MovieDetailActivity.startDownloadAfterSnackbar(snackbar: Snackbar, movieId: String, title: String, quality: Int): Job {
    snackbar.dismiss()
    return startDownload(movieId, title, 1, "", quality)
}
