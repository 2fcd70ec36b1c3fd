/*
 * Requests one movie's detail record from the proxy and copies its description, vj name and year
 * onto the movie in place; any failure is printed and ignored.
 */
package com.rensavan.app

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal fun fetchMissingDescriptionsDetail(movie: Movie, batchClient: OkHttpClient) {
    try {
        val detailUrl = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=detail&subjectId=${movie.id}"
        val detailReq = Request.Builder().url(detailUrl).build()
        batchClient.newCall(detailReq).execute().use { detailResp ->
            val body = detailResp.body?.string() ?: "{}"
            val json = JSONObject(body)
            if (json.optInt("code", 1) == 0) {
                val data = json.optJSONObject("data") ?: return@use
                // Each field falls back to a second key, then to an empty string.
                val description = data.optString("introduction", data.optString("description", ""))
                val vjName = data.optString("vjname", data.optString("vj", ""))
                val rawYear = data.optString("releaseDate", data.optString("year", ""))

                // Apply immediately to the movie
                if (description.isNotBlank()) movie.description = description
                // The description always replaces the old one, but vj name and year only fill
                // blanks.
                if (vjName.isNotBlank() && movie.vjName.isBlank()) movie.vjName = vjName
                if (rawYear.isNotBlank() && movie.year.isBlank()) {
                    // Keeps the first four characters, so "2021-05-14" becomes "2021".
                    movie.year = if (rawYear.length >= 4) rawYear.substring(0, 4) else rawYear
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
