/*
 * Shows a finished save with a full progress bar, the saved indicator and a success message, then
 * closes the dialog.
 */
package com.rensavan.app

import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

internal fun DownloadsFragment.showSaveSuccess(
        pbSaving: ProgressBar,
        ivSaved: View,
        tvStatus: TextView,
        view: View,
        dialog: Dialog
    ) {
        if (!isAdded) return
        pbSaving.progress = 100
        ivSaved.visibility = View.VISIBLE
        tvStatus.text = "Saved successfully!"
        tvStatus.setTextColor(Color.parseColor("#00E676"))
        // Dismissal waits 1500 ms on the view's message queue, so the success state stays visible
        // first.
        view.postDelayed({ dialog.dismiss() }, 1500L)
    }
