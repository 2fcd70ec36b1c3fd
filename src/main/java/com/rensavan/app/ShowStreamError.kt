/*
 * Chooses the stream error text: the premium notice for code 2 or "premium" in the message, else
 * the server message, else unavailable.
 */
package com.rensavan.app

import org.json.JSONObject

fun showStreamError(activity: PlayerActivity, json: JSONObject, serverMsg: String) {
    if (activity.isDestroyed || activity.isFinishing) return
    // A missing code reads as 0, so the message alone decides.
    val code = json.optInt("code")
    when {
        code == 2 || serverMsg.lowercase().contains("premium") ->
            activity.showError(AppErrors.PREMIUM_REQUIRED)
        serverMsg.isNotEmpty() -> activity.showError(serverMsg)
        else -> activity.showError(AppErrors.CONTENT_UNAVAILABLE)
    }
}
