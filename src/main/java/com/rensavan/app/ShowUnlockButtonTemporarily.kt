/*
 * Hides the given view after a three-second coroutine delay.
 */
package com.rensavan.app

import android.view.View

import kotlinx.coroutines.delay

suspend fun showUnlockButtonTemporarily(btn: View) {
    // If the coroutine is cancelled during the wait, the view stays visible.
    delay(3000)
    btn.visibility = View.GONE
}
