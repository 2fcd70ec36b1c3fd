/*
 * Sets the description text unless the activity is destroyed or finishing.
 */
package com.rensavan.app

import android.widget.TextView

fun updateDetailDescription(activity: MovieDetailActivity, detailDesc: String) {
    if (!activity.isDestroyed && !activity.isFinishing) {
        activity.findViewById<TextView>(R.id.detail_desc).text = detailDesc
    }
}
