package com.rensavan.app

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

fun MovieDetailActivity.updateListButton(btn: View, inList: Boolean) {
    // Skips view updates once the activity is finishing or destroyed, since the result can arrive
    // late.
    if (!isDestroyed && !isFinishing) {
        // Expects the icon at child 0 and the label at child 1; any other layout silently skips
        // that part.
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
