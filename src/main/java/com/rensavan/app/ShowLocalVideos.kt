/*
 * Shows the local videos, or the empty-state layout when the list is empty, hiding the permission
 * prompt in both cases; it does nothing once the fragment is detached.
 */
package com.rensavan.app

import android.view.View

internal fun showLocalVideos(fragment: DownloadsFragment, videos: List<DownloadsFragment.LocalVideo>) {
        if (!fragment.isAdded) return
        fragment.layoutPermissionPrompt.visibility = View.GONE
        if (videos.isEmpty()) {
            fragment.layoutNoLocalVideos.visibility = View.VISIBLE
            fragment.rvLocalVideos.visibility = View.GONE
        } else {
            fragment.layoutNoLocalVideos.visibility = View.GONE
            fragment.rvLocalVideos.visibility = View.VISIBLE
            fragment.localVideoAdapter.submitList(videos)
        }
    }
