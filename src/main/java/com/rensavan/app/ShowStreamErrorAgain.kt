/*
 * Makes the same choice as the other stream error handler, but with fixed English texts: a premium
 * prompt for code 2 or "premium" in the message, else the server text, else a retry notice.
 */
package com.rensavan.app

import org.json.JSONObject

private fun showStreamErrorAgain(activity: PlayerActivity, json: JSONObject, serverMsg: String) {
    if (activity.isDestroyed || activity.isFinishing) return
    val code = json.optInt("code")
    when {
        code == 2 || serverMsg.lowercase().contains("premium") ->
            activity.showError("This content is for Premium members. Upgrade to watch.")
        serverMsg.isNotEmpty() -> activity.showError(serverMsg)
        else -> activity.showError("This content is currently unavailable. Please try again later.")
    }
}
