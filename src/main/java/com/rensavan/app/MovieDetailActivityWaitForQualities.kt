/*
 * Polls qualitiesLoaded every 100 ms, then dismisses the progress dialog and opens the download
 * dialog.
 */
package com.rensavan.app

import android.app.AlertDialog
import kotlinx.coroutines.delay

suspend fun MovieDetailActivity.waitForQualitiesAndShow(pd: AlertDialog, movieId: String, title: String) {
    while (!qualitiesLoaded) delay(100)

    pd.dismiss()
    showDownloadDialog(movieId, title, isSeries)
}
