/*
 * Lists quality choices in a side panel as label and resolution pairs, highlighting the current
 * resolution. Picking a different resolution keeps the playback point and reloads the stream.
 * Picking the current one only closes the panel.
 */
package com.rensavan.app

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

fun PlayerActivity.showQualitySidePanel(qualities: List<Pair<String, Int>>) {
    if (isDestroyed || isFinishing) return
    val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val v = layoutInflater.inflate(R.layout.item_episode, parent, false)
            // The holder has no fields, so each bind looks up the title view again.
            return object : RecyclerView.ViewHolder(v) {}
        }
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val (name, res) = qualities[position]
            val tv = holder.itemView.findViewById<TextView>(R.id.tv_episode_title)
            tv.text = name
            if (res == currentResolution) tv.setTextColor(Color.parseColor("#00D2F5"))
            else tv.setTextColor(Color.WHITE)
            
            holder.itemView.setOnClickListener {
                hideSidePanel()
                // Choosing the resolution already in use does not reload the stream.
                if (res != currentResolution) {
                    currentResolution = res
                    // Resumes at the same point in the new quality; with no player it starts at 0.
                    savedPlaybackPosition = player?.currentPosition ?: 0L
                    loadStream()
                }
            }
        }
        override fun getItemCount() = qualities.size
    }
    showSidePanel("Select Quality", adapter)
}
