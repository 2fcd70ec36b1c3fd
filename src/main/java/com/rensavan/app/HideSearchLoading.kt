/*
 * Hides the search spinner and loading overlay, doing nothing when the fragment is detached.
 */
package com.rensavan.app

import android.view.View

internal suspend fun SearchFragment.hideSearchLoading() {
        if (isAdded) {
            searchSpinner.visibility = View.GONE
            searchLoadingContainer.visibility = View.GONE
        }
    }
