package com.rensavan.stub

import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the app's backend: the player's stream request: action=stream with subjectId, se, ep, resolution, token.
 * Answers streamUrl (a file under /media/), subtitles (WebVTT under /subs/) and availableResolutions;
 * a premium title needs an account whose plan is active, else code 2.
 */
fun BackendStub.installPlayer() {
    route(PROXY, "stream") { r ->
        val m = findTitle(r["subjectId"]) ?: return@route fail("Title not found")
        val token = r["token"].orEmpty()
        val a = accounts.byToken(token)
        if (token.isNotBlank() && a == null) return@route fail("Invalid or expired token. Please log in again.", status = 401)
        if (m.optInt("is_premium") == 1 && a?.status != "active") {
            return@route fail("This title is for Premium members. Upgrade your plan to watch.", code = 2)
        }
        val res = m.optJSONArray("resolutions") ?: JSONArray()
        val list = List(res.length()) { res.getInt(it) }
        // 0 or a resolution the title lacks gets the best one.
        val chosen = r.int("resolution", 0).takeIf { it in list } ?: list.maxOrNull() ?: 0
        val id = m.optString("subjectId")
        val name = if (m.optInt("subjectType") == 2) {
            val se = r.int("se", 1)
            val ep = r.int("ep", 1)
            if (!hasEpisode(m, se, ep)) return@route fail("Episode not found")
            "${id}_s${se}_e${ep}_$chosen"
        } else "${id}_$chosen"
        val subtitle = JSONObject().put("lang", "en").put("label", "English").put("url", "{base}/subs/$name.en.vtt")
        ok(JSONObject().put("streamUrl", "{base}/media/$name.mp4").put("resolution", chosen)
            .put("availableResolutions", res).put("subtitles", JSONArray().put(subtitle)))
    }
    prefix("/subs/") { r ->
        val name = r.path.removePrefix("/subs/")
        if (!name.endsWith(".vtt") || name.contains('/')) return@prefix notFound()
        text("WEBVTT\n\n00:00:01.000 --> 00:00:04.000\n${name.removeSuffix(".vtt")}\n", "text/vtt; charset=utf-8")
    }
}

private fun hasEpisode(m: JSONObject, se: Int, ep: Int): Boolean {
    val seasons = m.optJSONArray("seasons") ?: return false
    return (0 until seasons.length()).map { seasons.getJSONObject(it) }.any { s ->
        s.optInt("se") == se && s.getJSONArray("episodes").let { e ->
            (0 until e.length()).any { e.getJSONObject(it).optInt("episode") == ep }
        }
    }
}
