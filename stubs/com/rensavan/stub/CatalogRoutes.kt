package com.rensavan.stub

import org.json.JSONArray
import org.json.JSONObject

/** Stand-in for the app's backend: the catalog actions of mobile_proxy_v2.php: lists (select, sort, page) and title detail/episodes/qualities. */

const val PROXY = "/mobile_proxy_v2.php"

/** Keys of catalog.json records that only detail/episodes/qualities hand out. */
private val INTERNAL = listOf("hot", "resolutions", "trailer_url", "staffList", "seasons", "category")

fun BackendStub.installCatalog() {
    val main = catalog.filter { !isUgandan(it) }
    val ugandan = catalog.filter { isUgandan(it) }

    route(PROXY, "filter") { r ->
        val vj = r["vjname"].orEmpty()
        val pool = if (vj.isBlank()) main else catalog.filter { sameVj(it, vj) }
        listPage(r, sorted(r, pool.filter { inTab(it, r["tabId"]) && hasGenre(it, r["genre"]) }))
    }
    route(PROXY, "kids") { r ->
        listPage(r, sorted(r, main.filter { g -> KIDS.any { hasGenre(g, it) } }))
    }
    route(PROXY, "home") { r -> listPage(r, sorted(r, main.filter { inTab(it, r["tabId"]) })) }
    route(PROXY, "featured") { r ->
        listPage(r, main.sortedByDescending { it.optInt("hot") }.take(5))
    }
    route(PROXY, "ug_latest") { r -> listPage(r, ugandan.sortedByDescending { it.optString("releaseDate") }) }
    route(PROXY, "ug_catalog") { r ->
        val vj = r["vjname"].orEmpty()
        val categories = JSONArray()
        ugandan.groupBy { it.optString("category") }.forEach { (name, movies) ->
            categories.put(JSONObject().put("name", name).put("movies", JSONArray(movies.map { publicRecord(it) })))
        }
        listPage(r, ugandan.filter { vj.isBlank() || sameVj(it, vj) }) { it.put("categories", categories) }
    }
    route(PROXY, "ug_search") { r ->
        val q = r["query"] ?: r["keyword"].orEmpty()
        listPage(r, ugandan.filter { matches(it, q) })
    }
    route(PROXY, "search") { r -> listPage(r, catalog.filter { matches(it, r["keyword"].orEmpty()) }) }
    route(PROXY, "actor_search") { r ->
        val name = r["name"].orEmpty().trim()
        val found = catalog.filter { m -> cast(m).any { it.optString("name").equals(name, true) } }
        val actor = found.flatMap { cast(it) }.firstOrNull { it.optString("name").equals(name, true) }
        listPage(r, found) { data -> actor?.let { data.put("actor", it) } }
    }

    route(PROXY, "detail") { r ->
        val m = find(r) ?: return@route fail("Title not found")
        val d = publicRecord(m).put("trailer_url", m.optString("trailer_url"))
            .put("staffList", m.optJSONArray("staffList") ?: JSONArray())
            .put("cast", m.optJSONArray("staffList") ?: JSONArray())
        ok(d)
    }
    route(PROXY, "episodes") { r ->
        val m = find(r) ?: return@route fail("Title not found")
        val seasons = JSONArray()
        val src = m.optJSONArray("seasons") ?: JSONArray()
        for (i in 0 until src.length()) {
            val s = src.getJSONObject(i)
            val se = s.optInt("se", i + 1)
            val eps = JSONArray()
            val e = s.getJSONArray("episodes")
            for (k in 0 until e.length()) {
                val ep = e.getJSONObject(k)
                eps.put(JSONObject().put("se", se).put("episode", ep.optInt("episode", k + 1))
                    .put("title", ep.optString("title")).put("qualities", qualities(m)))
            }
            seasons.put(JSONObject().put("se", se).put("episodes", eps))
        }
        ok(JSONObject().put("subjectId", m.optString("subjectId")).put("seasons", seasons))
    }
    route(PROXY, "qualities") { r ->
        val m = find(r) ?: return@route fail("Title not found")
        ok(JSONObject().put("availableResolutions", m.optJSONArray("resolutions") ?: JSONArray())
            .put("qualities", qualities(m)))
    }
}

private val KIDS = listOf("Kids", "Family", "Animation")

fun isUgandan(m: JSONObject) = m.optString("subjectId").startsWith("ug_")

/** A catalog record as the list parsers read it, without the detail-only keys. */
fun publicRecord(m: JSONObject): JSONObject = JSONObject(m.toString()).also { c -> INTERNAL.forEach { c.remove(it) } }

fun BackendStub.findTitle(id: String?): JSONObject? = catalog.firstOrNull { it.optString("subjectId") == id }

private fun BackendStub.find(r: BackendStub.Request) = findTitle(r["subjectId"] ?: r["subject_id"] ?: r["id"])

private fun cast(m: JSONObject): List<JSONObject> =
    (m.optJSONArray("staffList") ?: JSONArray()).let { a -> List(a.length()) { a.getJSONObject(it) } }

private fun qualities(m: JSONObject): JSONArray {
    val res = m.optJSONArray("resolutions") ?: JSONArray()
    return JSONArray(List(res.length()) { JSONObject().put("resolution", res.getInt(it)) })
}

/** tabId 1 = series, 2 = movies, anything else = both. */
private fun inTab(m: JSONObject, tabId: String?): Boolean = when (tabId?.trim()) {
    "1" -> m.optInt("subjectType") == 2
    "2" -> m.optInt("subjectType") != 2
    else -> true
}

private fun hasGenre(m: JSONObject, genre: String?): Boolean =
    genre.isNullOrBlank() || m.optString("genre").split(',').any { it.trim().equals(genre.trim(), true) }

private fun vjKey(s: String) = s.trim().lowercase().removePrefix("vj ").trim()

/** "Junior", "VJ Junior" and "vj junior" name the same VJ; a category name counts too. */
private fun sameVj(m: JSONObject, vj: String): Boolean {
    val k = vjKey(vj)
    return k.isNotEmpty() && (vjKey(m.optString("vjname")) == k || vjKey(m.optString("category")) == k)
}

/** Every word of [q] appears in the title, VJ, genre, year or cast. */
private fun matches(m: JSONObject, q: String): Boolean {
    val words = q.lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
    if (words.isEmpty()) return false
    val hay = listOf(m.optString("title"), m.optString("vjname"), m.optString("genre"), m.optString("year"))
        .plus(cast(m).map { it.optString("name") }).joinToString(" ").lowercase()
    return words.all { hay.contains(it) }
}

private fun sorted(r: BackendStub.Request, items: List<JSONObject>): List<JSONObject> = when (r["sort"]?.trim()?.lowercase()) {
    "hottest" -> items.sortedByDescending { it.optInt("hot") }
    "rating" -> items.sortedByDescending { it.optString("imdbRatingValue").toDoubleOrNull() ?: 0.0 }
    else -> items
}

/** {code:0, data:{items, hasMore, page, total}} for page `page` (1-based) of `limit` (default 10) items. */
fun BackendStub.listPage(
    r: BackendStub.Request,
    items: List<JSONObject>,
    extra: (JSONObject) -> Unit = {}
): BackendStub.Response {
    val page = r.int("page", 1).coerceAtLeast(1)
    val limit = r.int("limit", 10).coerceAtLeast(1)
    val from = ((page - 1).toLong() * limit).coerceAtMost(items.size.toLong()).toInt()
    val to = (from + limit).coerceAtMost(items.size)
    val data = JSONObject()
        .put("items", JSONArray(items.subList(from, to).map { publicRecord(it) }))
        .put("hasMore", to < items.size)
        .put("page", page)
        .put("total", items.size)
    extra(data)
    return ok(data)
}
