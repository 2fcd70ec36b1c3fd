/*
 * Starts playback of a non-empty stream URL, otherwise shows the unavailable error, and does
 * nothing once the activity is closing.
 */
package com.rensavan.app

import org.json.JSONArray

fun playStreamOrError(activity: PlayerActivity, streamUrl: String, subtitles: JSONArray?) {
    if (activity.isDestroyed || activity.isFinishing) return
    if (streamUrl.isNotEmpty()) activity.initPlayer(streamUrl, subtitles)
    else activity.showError(AppErrors.CONTENT_UNAVAILABLE)
}
