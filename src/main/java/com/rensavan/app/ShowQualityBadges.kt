/*
 * Shows up to two resolution badges from labels ordered highest first.
 */
package com.rensavan.app

import android.view.View
import android.widget.TextView

internal fun showQualityBadges(activity: MovieDetailActivity, topRes: List<String>) {
    if (activity.isDestroyed || activity.isFinishing) return
    activity.findViewById<View>(R.id.detail_poster_badges_container)?.visibility = View.VISIBLE
    if (topRes.size >= 1) {
        activity.findViewById<TextView>(R.id.detail_badge_1).apply {
            // With two labels, badge 1 gets the last (lower) one and badge 2 the first, e.g.
            // ["1080P", "720P"] shows 720P then 1080P.
            text = topRes.last(); visibility = View.VISIBLE
        }
    }
    if (topRes.size >= 2) {
        activity.findViewById<TextView>(R.id.detail_badge_2).apply {
            text = topRes.first(); visibility = View.VISIBLE
        }
    } else {
        activity.findViewById<TextView>(R.id.detail_badge_2)?.visibility = View.GONE
    }
}
