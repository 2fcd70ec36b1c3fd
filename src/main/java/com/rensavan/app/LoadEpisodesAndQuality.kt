package com.rensavan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun MovieDetailActivity.loadEpisodesAndQuality(movieId: String) {
    try {
        val qualUrl = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=qualities&subjectId=$movieId"
        val qualBody = withContext(Dispatchers.IO) { fetchQualities(qualUrl) }
        // A "code" of 0 marks a successful response
        val data = JSONObject(qualBody).let { if (it.optInt("code", 1) == 0) it.optJSONObject("data") else null }
        val qualities = data?.optJSONArray("qualities")
        val availableResolutions = data?.optJSONArray("availableResolutions")

        // If neither field lists anything, mark qualities loaded and leave the badges and the
        // previous list untouched.
        if ((availableResolutions == null || availableResolutions.length() <= 0) &&
            (qualities == null || qualities.length() <= 0)
        ) {
            qualitiesLoaded = true
            return
        }

        availableQualities.clear()
        val topRes = mutableListOf<String>()

        // availableResolutions wins; qualities objects are read only when it is absent.
        if (availableResolutions != null) {
            for (i in 0 until availableResolutions.length()) availableQualities.add(availableResolutions.optInt(i))
        } else if (qualities != null) {
            for (i in 0 until qualities.length())
                qualities.optJSONObject(i)?.let { availableQualities.add(it.optInt("resolution")) }
        }
        availableQualities.sortDescending()

        // Sorted highest first, so [720, 1080, 480] gives "1080P" and "720P".
        for (i in 0 until minOf(2, availableQualities.size)) topRes.add("${availableQualities[i]}P")
        withContext(Dispatchers.Main) { showQualityBadges(this@loadEpisodesAndQuality, topRes) }

    } catch (e: Exception) {
        e.printStackTrace()
    }
    // Set on every path, including network or JSON failure.
    qualitiesLoaded = true
}
