/*
 * Player listener that, once the trailer is ready to play, stretches the video to fill its view,
 * shows the mute button and fades out the poster.
 */
package com.rensavan.app

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

class TrailerPlayerListener(
    private val playerView: PlayerView,
    private val muteBtn: ImageButton,
    private val poster: ImageView
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            muteBtn.visibility = View.VISIBLE
            // The poster is removed from the layout only after the 500 ms fade has finished.
            poster.animate().alpha(0f).setDuration(500).withEndAction {
                poster.visibility = View.GONE
            }.start()
        }
    }
}
