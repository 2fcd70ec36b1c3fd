/*
 * Bridges player events to the screen: each cue group goes to the custom subtitle view, and
 * playback state toggles the loading spinner.
 */
package com.rensavan.app

import android.view.View
import androidx.media3.common.Player
import androidx.media3.common.text.CueGroup
import androidx.media3.ui.SubtitleView

class PlayerUiListener(
    private val customSubtitleView: SubtitleView?,
    private val activity: PlayerActivity,
) : Player.Listener {
    
    override fun onCues(cueGroup: CueGroup) {
        customSubtitleView?.setCues(cueGroup.cues)
    }
    
    /**
     * Only buffering and ready change the spinner; idle and ended leave it as it is.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        val loadingSpinner = activity.findViewById<View>(R.id.player_loading)
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                loadingSpinner?.visibility = View.VISIBLE
            }
            Player.STATE_READY -> {
                loadingSpinner?.visibility = View.GONE
            }
        }
    }
    
    /**
     * Also hides the spinner when the first frame renders, whatever the playback state.
     */
    override fun onRenderedFirstFrame() {
        val loadingSpinner = activity.findViewById<View>(R.id.player_loading)
        loadingSpinner?.visibility = View.GONE
    }
}
