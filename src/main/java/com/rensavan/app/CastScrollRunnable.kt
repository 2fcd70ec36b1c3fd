/*
 * Scrolls the cast list right by 2 pixels every 20 ms, rescheduling itself until it reaches the
 * end.
 */
package com.rensavan.app

import android.os.Handler
import androidx.recyclerview.widget.RecyclerView

class CastScrollRunnable(private val rvCast: RecyclerView, private val handler: Handler) : Runnable {
    override fun run() {
        if (rvCast.canScrollHorizontally(1)) {
            rvCast.scrollBy(2, 0)
            handler.postDelayed(this, 20)
        }
    }
}
