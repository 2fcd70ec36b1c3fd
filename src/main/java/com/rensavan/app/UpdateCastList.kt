/*
 * Shows the loaded cast unless the activity is destroyed or finishing, and starts auto-scrolling
 * for longer lists.
 */
package com.rensavan.app

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

fun updateCastList(activity: MovieDetailActivity, castAdapter: CastAdapter, castList: ArrayList<CastMember>, titleView: TextView, rvCast: RecyclerView) {
    if (!activity.isDestroyed && !activity.isFinishing) {
        castAdapter.updateCast(castList)
        titleView.visibility = View.VISIBLE
        rvCast.visibility = View.VISIBLE

        // Auto-scroll starts after 2 seconds and only when more than three members were loaded.
        if (castList.size > 3) {
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed(CastScrollRunnable(rvCast, handler), 2000)
        }
    }
}
