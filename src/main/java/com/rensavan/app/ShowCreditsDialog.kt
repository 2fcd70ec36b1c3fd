/*
 * Replaces the download snackbar with the out-of-credits dialog, using the server's "message" when
 * the JSON has one, else a default text.
 */
package com.rensavan.app

import com.google.android.material.snackbar.Snackbar
import org.json.JSONObject

fun MovieDetailActivity.showCreditsDialog(snackbar: Snackbar, json: JSONObject, token: String) {
    snackbar.dismiss()
    val message = json.optString("message", "You have 0 download credits remaining. Click below to load more downloads and continue downloading.")
    showOutOfCreditsDialog(token, message)
}
