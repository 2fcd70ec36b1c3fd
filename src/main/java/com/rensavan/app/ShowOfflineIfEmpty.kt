/*
 * Shows the offline layout only when neither home adapter has data, so loaded content stays
 * visible.
 */
package com.rensavan.app

import android.view.View

fun HomeFragment.showOfflineIfEmpty() {
        if (!isAdded) return
        if (!homeFeedAdapter.hasData() && !ugandanAdapter.hasData()) {
            view?.findViewById<View>(R.id.home_offline_layout)?.visibility = View.VISIBLE
        }
    }
