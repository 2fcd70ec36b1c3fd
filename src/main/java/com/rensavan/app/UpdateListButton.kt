/*
 * Two ways to redraw the My List button: a plain state sync and a toggle that also toasts the
 * result. Both expect a ViewGroup with an icon at child 0 and a label at child 1, and skip any
 * part that doesn't match.
 */
package com.rensavan.app

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun MovieDetailActivity.updateListButton(btn: View, inList: Boolean) {
    // Skip once the activity is going away, since the network result may arrive late. Callers must
    // already be on the main thread.
    if (!isDestroyed && !isFinishing) {
        val iv = (btn as? ViewGroup)?.getChildAt(0) as? ImageView
        val tv = (btn as? ViewGroup)?.getChildAt(1) as? TextView
        if (inList) {
            iv?.setImageResource(R.drawable.ic_check)
            tv?.text = "In List"
        } else {
            iv?.setImageResource(R.drawable.ic_add)
            tv?.text = "My List"
        }
    }
}

suspend fun MovieDetailActivity.updateToggleButton(v: View, inList: Boolean) {
    // Switches to Main itself, so callers may invoke it from any dispatcher.
    withContext(Dispatchers.Main) {
        if (!isDestroyed && !isFinishing) {
            val llMyList = v as? ViewGroup
            val ivMyListIcon = llMyList?.getChildAt(0) as? ImageView
            val tvMyList = llMyList?.getChildAt(1) as? TextView

            if (inList) {
                ivMyListIcon?.setImageResource(R.drawable.ic_check)
                tvMyList?.text = "In List"
                Toast.makeText(v.context, "Added to My List", Toast.LENGTH_SHORT).show()
            } else {
                ivMyListIcon?.setImageResource(R.drawable.ic_add)
                tvMyList?.text = "My List"
                Toast.makeText(v.context, "Removed from My List", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
