/*
 * Asks the proxy for a title's available resolutions and its episodes, fills the activity's shared
 * availableQualities and allFetchedEpisodes lists, and hands results to the main thread for
 * display. Network reads run on Dispatchers.IO and view updates on Dispatchers.Main. loadQualities
 * sets qualitiesLoaded on every path, including empty data and errors. loadEpisodesAndQuality
 * takes qualities from the first episode only while availableQualities is still empty, so running
 * loadQualities first lets its list take precedence.
 */
package com.rensavan.app

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun MovieDetailActivity.loadQualities(movieId: String) {
    try {
        val qualUrl = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=qualities&subjectId=$movieId"
        val qualBody = withContext(Dispatchers.IO) { fetchQualities(qualUrl) }
        // A "code" of 0 marks a successful response
        val data = JSONObject(qualBody).let { if (it.optInt("code", 1) == 0) it.optJSONObject("data") else null }
        val qualities = data?.optJSONArray("qualities")
        val availableResolutions = data?.optJSONArray("availableResolutions")

        // With nothing to show, loading is marked done without clearing availableQualities or
        // showing badges.
        if ((availableResolutions == null || availableResolutions.length() <= 0) &&
            (qualities == null || qualities.length() <= 0)
        ) {
            qualitiesLoaded = true
            return
        }

        // Clearing first keeps repeated calls from stacking duplicate resolutions.
        availableQualities.clear()
        val topRes = mutableListOf<String>()

        // availableResolutions wins; qualities objects are read only when it is absent or empty.
        if (availableResolutions != null && availableResolutions.length() > 0) {
            for (i in 0 until availableResolutions.length()) availableQualities.add(availableResolutions.optInt(i))
        } else if (qualities != null) {
            for (i in 0 until qualities.length())
                // A quality object without "resolution" still adds 0, because optInt falls back to
                // that value.
                qualities.optJSONObject(i)?.let { availableQualities.add(it.optInt("resolution")) }
        }
        // The list is sorted highest first. For example, [720, 1080, 480] becomes [1080, 720,
        // 480], so the next loop yields ["1080P", "720P"].
        availableQualities.sortDescending()

        for (i in 0 until minOf(2, availableQualities.size)) topRes.add("${availableQualities[i]}P")
        withContext(Dispatchers.Main) { showQualityBadges(this@loadQualities, topRes) }

    } catch (e: Exception) {
        e.printStackTrace()
    }
    qualitiesLoaded = true
}

internal suspend fun MovieDetailActivity.loadEpisodesAndQuality(
    movieId: String,
    sectionEpisodes: View,
    rvEpisodes: RecyclerView,
    btnLoadMore: View
) {
    try {
        val url = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=episodes&subjectId=$movieId"

        val bodyStr = withContext(Dispatchers.IO) {
            val request = Request.Builder().url(url).build()
            client.newCall(request).execute().body?.string() ?: "{}"
        }

        val rootJson = JSONObject(bodyStr)
        // A non-zero or missing code leaves the section and the stored lists untouched.
        if (rootJson.optInt("code", 1) != 0) return

        val dataObj = rootJson.optJSONObject("data")
        // Either data.list or data.seasons is accepted. Each entry may be a season holding an
        // episode array, or a single episode.
        val list = dataObj?.optJSONArray("list") ?: rootJson.optJSONObject("data")?.optJSONArray("seasons")

        if (list == null || list.length() <= 0) return

        val parsedEpisodes = mutableListOf<JSONObject>()
        for (i in 0 until list.length()) {
            val seasonObj = list.optJSONObject(i) ?: continue
            // The season number falls through "se", "season" and "seasonNumber", then the entry's
            // position. For example, a third entry with none of these keys gets 3.
            val seNum = seasonObj.optInt("se", seasonObj.optInt("season", seasonObj.optInt("seasonNumber", i + 1)))

            val innerEps = seasonObj.optJSONArray("episodes") ?: seasonObj.optJSONArray("list")

            if (innerEps != null) {
                for (j in 0 until innerEps.length()) {
                    innerEps.optJSONObject(j)?.let { ep ->
                        if (!ep.has("se") && !ep.has("season")) ep.put("se", seNum)
                        parsedEpisodes.add(ep)
                    }
                }
            } else {
                // An entry with no "episodes" or "list" array is treated as one episode of its own
                // season.
                if (!seasonObj.has("se") && !seasonObj.has("season")) seasonObj.put("se", seNum)
                parsedEpisodes.add(seasonObj)
            }
        }

        if (parsedEpisodes.isEmpty()) return

        // Earlier results are replaced only after parsing has produced at least one episode.
        allFetchedEpisodes.clear()
        allFetchedEpisodes.addAll(parsedEpisodes)

        if (availableQualities.isEmpty()) {
            val qArr = parsedEpisodes[0].optJSONArray("qualities")
            if (qArr != null) {
                for (k in 0 until qArr.length()) {
                    qArr.optJSONObject(k)?.let { availableQualities.add(it.optInt("resolution")) }
                }
                availableQualities.sortDescending()
            }
        }

        withContext(Dispatchers.Main) {
            renderEpisodesSection(sectionEpisodes, parsedEpisodes, rvEpisodes, btnLoadMore)
        }

    } catch (e: Exception) {
        // Errors are ignored
    }
}
