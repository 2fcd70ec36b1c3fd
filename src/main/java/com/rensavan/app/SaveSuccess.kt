/*
 * Marks a finished save with a full bar, the saved icon and green text, then dismisses the dialog
 * 1500 ms later through the view's message queue. It is skipped if the fragment is no longer
 * added.
 */
package com.rensavan.app

import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

internal fun showSaveSuccess(
    fragment: DownloadsFragment,
    pbSaving: ProgressBar,
    ivSaved: View,
    tvStatus: TextView,
    view: View,
    dialog: Dialog
) {
    if (!fragment.isAdded) return
    pbSaving.progress = 100
    ivSaved.visibility = View.VISIBLE
    tvStatus.text = "Saved successfully!"
    tvStatus.setTextColor(Color.parseColor("#00E676"))
    view.postDelayed({
        dialog.dismiss()
    }, 1500)
}
