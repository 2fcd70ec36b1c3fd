/*
 * Shows a red no-valid-files message and turns the cancel control into a visible close button.
 */
package com.rensavan.app

import android.graphics.Color
import android.view.View
import android.widget.TextView

internal fun DownloadsFragment.showNoValidFiles(tvStatus: TextView, btnCancel: View) {
        if (!isAdded) return
        tvStatus.text = "No valid files found."
        tvStatus.setTextColor(Color.RED)
        // btnCancel must be a TextView subclass, or the cast below throws.
        btnCancel.visibility = View.VISIBLE
        (btnCancel as TextView).text = "CLOSE"
    }
