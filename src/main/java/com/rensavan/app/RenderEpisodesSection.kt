/*
 * For series, shows the episode section with a season picker and a paged episode list; for other
 * titles, hides the section. Seasons come from each episode's "se", then "season", defaulting to
 * 1, and are deduplicated and sorted ascending, with the lowest selected first. The local
 * renderSeason swaps the RecyclerView adapter and the Load More button's state together. The popup
 * menu calls it again with the chosen season.
 */
package com.rensavan.app

import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

internal fun MovieDetailActivity.renderEpisodesSection(
    sectionEpisodes: View,
    allEpisodes: List<JSONObject>,
    rvEpisodes: RecyclerView,
    btnLoadMore: View
) {
    // Views may already be gone once the activity is finishing, so nothing is touched then.
    if (isDestroyed || isFinishing) return
    if (isSeries) {
        sectionEpisodes.visibility = View.VISIBLE
        val seasons = allEpisodes.map { it.optInt("se", it.optInt("season", 1)) }.distinct().sorted()
        val tvSelectedSeason = findViewById<TextView?>(R.id.btn_season_selector)
        var currentSeason = seasons.firstOrNull() ?: 1

        // Shows the first 20 episodes of a season; the rest are loaded on demand
        fun renderSeason(season: Int) {
            currentSeason = season
            tvSelectedSeason?.text = "Season ${"%02d".format(currentSeason)} ▼"
            val seasonEps = allEpisodes.filter { it.optInt("se", it.optInt("season", 1)) == season }
            // With 25 episodes, 20 are shown and the button appears. Pressing it, or the adapter's
            // own callback, rebuilds the adapter with all 25 and hides the button.
            val isExpandable = seasonEps.size > 20
            rvEpisodes.adapter = createEpisodesAdapter(
                if (isExpandable) seasonEps.take(20) else seasonEps
            ) {
                rvEpisodes.adapter = createEpisodesAdapter(seasonEps, null)
                btnLoadMore.visibility = View.GONE
            }
            if (isExpandable) {
                btnLoadMore.visibility = View.VISIBLE
                btnLoadMore.setOnClickListener {
                    rvEpisodes.adapter = createEpisodesAdapter(seasonEps, null)
                    btnLoadMore.visibility = View.GONE
                }
            } else {
                btnLoadMore.visibility = View.GONE
            }
        }

        renderSeason(currentSeason)

        tvSelectedSeason?.setOnClickListener {
            PopupMenu(this, tvSelectedSeason).apply {
                // The season number is used as the item id so the click handler can pass it
                // straight to renderSeason. The index keeps the menu in ascending order.
                seasons.forEachIndexed { idx, s -> menu.add(0, s, idx, "Season ${"%02d".format(s)}") }
                setOnMenuItemClickListener { item ->
                    renderSeason(item.itemId)
                    true
                }
                show()
            }
        }
    } else {
        sectionEpisodes.visibility = View.GONE
    }
}
