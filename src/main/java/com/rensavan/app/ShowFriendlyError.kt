/*
 * Shows a readable message mapped from the exception, unless the activity is closing.
 */
package com.rensavan.app

fun showFriendlyError(activity: PlayerActivity, e: Exception) {
    if (activity.isDestroyed || activity.isFinishing) return
    activity.showError(AppErrors.friendly(e))
}
