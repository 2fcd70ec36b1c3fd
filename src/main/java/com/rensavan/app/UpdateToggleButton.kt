package com.rensavan.app

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MovieDetailActivity.updateToggleButton(v: View, inList: Boolean) {
    withContext(Dispatchers.Main) {
        if (!isDestroyed && !isFinishing) {
            // Expects v to be a group whose first child is the icon and second the label;
            // otherwise those updates are silently skipped.
            val llMyList = v as? ViewGroup
            val ivMyListIcon = llMyList?.getChildAt(0) as? ImageView
            val tvMyList = llMyList?.getChildAt(1) as? TextView

            if (inList) {
                ivMyListIcon?.setImageResource(R.drawable.ic_check)
                tvMyList?.text = "In List"
                // The toast still shows even if the icon or label could not be found.
                Toast.makeText(v.context, "Added to My List", Toast.LENGTH_SHORT).show()
            } else {
                ivMyListIcon?.setImageResource(R.drawable.ic_add)
                tvMyList?.text = "My List"
                Toast.makeText(v.context, "Removed from My List", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
