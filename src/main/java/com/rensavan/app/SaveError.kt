/*
 * Shows a failure: the exception message in red, and the cancel button revealed and relabelled to
 * close. It does nothing once the fragment is detached.
 */
package com.rensavan.app

import android.graphics.Color
import android.view.View
import android.widget.TextView

internal fun showSaveError(fragment: DownloadsFragment, tvStatus: TextView, e: Exception, btnCancel: View) {
    if (!fragment.isAdded) return
    tvStatus.text = "Error: ${e.message}"
    tvStatus.setTextColor(Color.RED)
    btnCancel.visibility = View.VISIBLE
    (btnCancel as TextView).text = "CLOSE"
}
