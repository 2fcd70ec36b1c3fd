/*
 * Renders a selectable list of episodes from JSON objects and toggles each one in a shared set of
 * season-episode keys. The list, the selection set and the select-all flag are holders owned by
 * the caller, so it can swap the list or read the selection while rows change them. Each click
 * updates the set, checks again whether every shown episode is selected, and syncs the select-all
 * flag and its icon.
 */
package com.rensavan.app

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class EpisodeDownloadAdapter(
    private val activity: MovieDetailActivity,
    private val displayedEpisodes: Ref.ObjectRef<List<JSONObject>>,
    private val selectedEpisodes: MutableSet<Long>,
    private val isAllSelected: Ref.BooleanRef,
    private val ivSelectAll: ImageView
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = activity.layoutInflater.inflate(R.layout.item_download_episode_mb, parent, false)
        return object : RecyclerView.ViewHolder(v) {}
    }

    override fun getItemCount(): Int = displayedEpisodes.element.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val ep = displayedEpisodes.element[position]
        val ivRadio = holder.itemView.findViewById<ImageView>(R.id.iv_radio_episode)
        val tvTitle = holder.itemView.findViewById<TextView>(R.id.tv_episode_title)
        val tvInfo = holder.itemView.findViewById<TextView>(R.id.tv_episode_info)

        // Season comes from "se", else "season", else 1. Episode is 0 when absent.
        val seNum = ep.optInt("se", ep.optInt("season", 1))
        val epNum = ep.optInt("episode")
        // Packs season and episode into one Long, e.g. season 2 episode 5 gives 200005. The click
        // handler must build keys exactly the same way.
        val epId = seNum * 100000L + epNum
        val rawName = ep.optString("title")
        // A missing title, or one stored as the literal text "null", falls back to "Episode N".
        val epName = if (rawName.isNullOrBlank() || rawName == "null") "Episode $epNum" else rawName

        tvTitle.text = "S${String.format("%02d", seNum)} E${String.format("%02d", epNum)} · $epName"
        tvInfo.visibility = View.GONE

        if (selectedEpisodes.contains(epId)) {
            ivRadio.setImageResource(R.drawable.ic_radio_selected_mb)
        } else {
            ivRadio.setImageResource(R.drawable.ic_radio_unselected_mb)
        }

        holder.itemView.setOnClickListener {
            if (selectedEpisodes.contains(epId)) {
                selectedEpisodes.remove(epId)
            } else {
                selectedEpisodes.add(epId)
            }
            
            // update select all icon
            var allChecked = displayedEpisodes.element.isNotEmpty()
            // An empty list never counts as all selected. Otherwise the loop stops at the first
            // shown episode whose key is missing from the set.
            for (e in displayedEpisodes.element) {
                val s = e.optInt("se", e.optInt("season", 1))
                val n = e.optInt("episode")
                if (!selectedEpisodes.contains(s * 100000L + n)) {
                    allChecked = false
                    break
                }
            }
            isAllSelected.element = allChecked
            ivSelectAll.setImageResource(if (isAllSelected.element) R.drawable.ic_radio_selected_mb else R.drawable.ic_radio_unselected_mb)
            
            notifyItemChanged(position)
        }
    }
}
