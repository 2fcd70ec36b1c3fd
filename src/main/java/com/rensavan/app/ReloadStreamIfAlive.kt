/*
 * Reloads the stream only while the activity is neither finishing nor destroyed.
 */
package com.rensavan.app

fun PlayerActivity.reloadStreamIfAlive() {
    if (!isDestroyed && !isFinishing) loadStream()
}
