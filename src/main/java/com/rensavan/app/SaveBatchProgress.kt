/*
 * Shows the batch percentage on the progress bar and status text. It touches views, so it must run
 * on the main thread.
 */
package com.rensavan.app

import android.widget.ProgressBar
import android.widget.TextView

internal fun updateSaveBatchProgress(pbSaving: ProgressBar, progress: Int, tvStatus: TextView) {
    pbSaving.progress = progress
    tvStatus.text = "Saving to gallery... $progress%"
}
