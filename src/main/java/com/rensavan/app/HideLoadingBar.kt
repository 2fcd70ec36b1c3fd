/*
 * Hides the loading bar, doing nothing once the fragment is detached.
 */
package com.rensavan.app

import android.view.View

fun HomeFragment.hideLoadingBar() {
        if (!isAdded) return
        loadingBar?.visibility = View.GONE
    }
