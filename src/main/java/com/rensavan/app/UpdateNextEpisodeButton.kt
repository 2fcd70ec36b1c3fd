/*
 * Enables the next-episode button at full opacity when another episode exists, otherwise dims it
 * to half and disables it; a missing button is ignored.
 */
package com.rensavan.app

import android.view.View

fun updateNextEpisodeButton(activity: PlayerActivity, hasNext: Boolean) {
    if (activity.isDestroyed || activity.isFinishing) return
    val btn = activity.findViewById<View>(R.id.player_next_ep_btn) ?: return
    if (hasNext) {
        btn.alpha = 1.0f
        btn.isEnabled = true
    } else {
        btn.alpha = 0.5f
        btn.isEnabled = false
    }
}
