/*
 * Fetches one home section on the IO dispatcher, parses its data object into items, filters them
 * and passes them to appendSection on the main thread. On any exception, the section index is
 * advanced instead, and finishSectionLoad then runs on main in every case.
 */
package com.rensavan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun HomeFragment.loadNextHomeSectionItems(def: HomeFragment.SectionDef) {
    try {
        val json = withContext(Dispatchers.IO) { fetchSectionBody(def) }
        // A missing data object becomes an empty one, so extraction still runs on it rather than
        // throwing.
        val data = JSONObject(json).optJSONObject("data") ?: JSONObject()
        var fetched = extractItems(data)
        if (def.filterKeyword != null) {
            fetched = fetched.filter { it.title.contains(def.filterKeyword, ignoreCase = true) }
        }
        // Only URLs containing both query fragments get this extra exclusion across genre, title
        // and description.
        if (def.url.contains("sort=Hottest") && def.url.contains("tabId=2")) {
            fetched = fetched.filter { m ->
                !(m.genre.contains("Drama", ignoreCase = true)
                    || m.genre.contains("Nollywood", ignoreCase = true)
                    || m.genre.contains("Nigerian", ignoreCase = true)
                    || m.genre.contains("Yoruba", ignoreCase = true)
                    || m.title.contains("Nollywood", ignoreCase = true)
                    || m.title.contains("Nigerian", ignoreCase = true)
                    || m.title.contains("Yoruba", ignoreCase = true)
                    || m.description.contains("Nollywood", ignoreCase = true)
                    || m.description.contains("Nigerian", ignoreCase = true)
                    || m.description.contains("Yoruba", ignoreCase = true))
            }
        }
        withContext(Dispatchers.Main) { appendSection(fetched, def) }
    } catch (_: Exception) {
        withContext(Dispatchers.Main) { advanceSectionIndex() }
    } finally {
        withContext(Dispatchers.Main) { finishSectionLoad() }
    }
}
