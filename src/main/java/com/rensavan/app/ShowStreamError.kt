package com.rensavan.app

import org.json.JSONObject

fun showStreamError(activity: PlayerActivity, json: JSONObject, serverMsg: String) {
    if (activity.isDestroyed || activity.isFinishing) return
    // A missing code reads as 0, so only the message can trigger the premium branch then.
    val code = json.optInt("code")
    when {
        // Premium is detected by code 2 or the word in the message, ignoring case.
        code == 2 || serverMsg.lowercase().contains("premium") ->
            activity.showError("This content is for Premium members. Upgrade to watch.")
        serverMsg.isNotEmpty() -> activity.showError(serverMsg)
        else -> activity.showError("This content is currently unavailable. Please try again later.")
    }
}
