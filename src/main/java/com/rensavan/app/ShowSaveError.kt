/*
 * Shows the exception's message in red and turns the cancel control into a visible close button,
 * unless the fragment is detached.
 */
package com.rensavan.app

import android.graphics.Color
import android.view.View
import android.widget.TextView

internal fun DownloadsFragment.showSaveError(e: Exception, tvStatus: TextView, btnCancel: View) {
        if (!isAdded) return
        // A null message prints as "Error: null".
        tvStatus.text = "Error: ${e.message}"
        tvStatus.setTextColor(Color.RED)
        btnCancel.visibility = View.VISIBLE
        (btnCancel as TextView).text = "CLOSE"
    }
