/*
 * Keeps a per-device "My List" in SharedPreferences as one JSON array string. Each call reads and
 * parses the whole array; toggleList then writes it back, and items are matched by their "id"
 * field. isInList answers membership checks, and getList rebuilds lightweight Movie objects for
 * display.
 */
package com.rensavan.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object LocalMyListManager {
    /**
     * A separate preferences file from "pica_prefs", which holds the login token and the
     * adult-content setting.
     */
    private const val PREFS_NAME = "pica_local_my_list"
    private const val KEY_LIST = "my_list_items"

    /**
     * Toggles a movie's presence in the My List.
     * Returns true if the movie was added, false if it was removed.
     */
    fun toggleList(context: Context, movieId: String, title: String, coverUrl: String, isSeries: Boolean, vjName: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key reads as "[]", so a new install starts with an empty list.
        val jsonStr = prefs.getString(KEY_LIST, "[]")
        val array = JSONArray(jsonStr)

        var foundIndex = -1
        // Only the first entry with a matching id is found, so a single toggle removes one copy.
        for (i in 0 until array.length()) {
            if (array.getJSONObject(i).optString("id") == movieId) {
                foundIndex = i
                break
            }
        }

        if (foundIndex != -1) {
            // Remove it
            array.remove(foundIndex)
            // apply() writes in the background; the change is already visible to later reads
            // through the same preferences object.
            prefs.edit().putString(KEY_LIST, array.toString()).apply()
            return false
        } else {
            // Add it
            val item = JSONObject()
            item.put("id", movieId)
            item.put("title", title)
            item.put("coverUrl", coverUrl)
            item.put("isSeries", isSeries)
            item.put("vjname", vjName)
            // New items go to the end, so getList returns them in the order they were added.
            array.put(item)
            prefs.edit().putString(KEY_LIST, array.toString()).apply()
            return true
        }
    }

    fun isInList(context: Context, movieId: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonStr = prefs.getString(KEY_LIST, "[]")
        val array = JSONArray(jsonStr)

        for (i in 0 until array.length()) {
            if (array.getJSONObject(i).optString("id") == movieId) {
                return true
            }
        }
        return false
    }

    /**
     * Only id, title, cover, VJ name and series flag are stored, so every other Movie field keeps
     * its default.
     */
    fun getList(context: Context): List<Movie> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonStr = prefs.getString(KEY_LIST, "[]")
        val array = JSONArray(jsonStr)
        val list = mutableListOf<Movie>()

        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            list.add(
                Movie(
                    id = item.optString("id"),
                    title = item.optString("title"),
                    coverUrl = item.optString("coverUrl"),
                    vjName = item.optString("vjname"),
                    isSeries = item.optBoolean("isSeries")
                )
            )
        }
        return list
    }
}
