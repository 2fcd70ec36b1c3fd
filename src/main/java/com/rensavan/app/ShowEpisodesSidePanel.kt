/*
 * Shows the episode list in a side panel, highlighting the episode now playing. Tapping a row
 * closes the panel and sets the current episode, season, name and local file. It then resets the
 * saved position and reloads the stream.
 */
package com.rensavan.app

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

fun PlayerActivity.showEpisodesSidePanel(eps: List<PlayerActivity.EpisodeItem>) {
    // Skips building the panel while the activity is finishing or already destroyed.
    if (isDestroyed || isFinishing) return
    val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val v = layoutInflater.inflate(R.layout.item_episode, parent, false)
            return EpisodeViewHolder(v)
        }
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val ep = eps[position]
            val tv = holder.itemView.findViewById<TextView>(R.id.tv_episode_title)
            // For example, season 1, episode 3 shows as "S01 E03 - <title>".
            tv.text = "S${"%02d".format(ep.season)} E${"%02d".format(ep.number)} - ${ep.title}"
            
            // Both number and season must match, so episode 3 of another season is not
            // highlighted.
            if (ep.number == currentEpisode && ep.season == currentSeason) {
                tv.setTextColor(Color.parseColor("#00D2F5")) // Highlight the episode currently playing
            } else {
                tv.setTextColor(Color.WHITE)
            }
            
            holder.itemView.setOnClickListener {
                hideSidePanel()
                currentEpisode = ep.number
                currentSeason = ep.season
                episodeName = ep.title
                
                // An episode without a download is streamed, not the file played before.
                localFilePath = ep.localPath?.takeIf { it.isNotEmpty() }
                
                // A newly chosen episode starts from the beginning instead of the previous
                // episode's position.
                savedPlaybackPosition = 0L
                loadStream() 
            }
        }
        // Rows index straight into eps, so the list must not change while the panel is shown.
        override fun getItemCount() = eps.size
    }
    showSidePanel("Select Episode (${eps.size})", adapter)
}
