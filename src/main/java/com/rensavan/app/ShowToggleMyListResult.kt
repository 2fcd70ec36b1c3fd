/*
 * Turns a toggle-my-list response into a toast saying whether the item was added or removed.
 */
package com.rensavan.app

import android.widget.Toast
import org.json.JSONObject

fun HomeFragment.showToggleMyListResult(json: JSONObject) {
        if (!isAdded) return
        // A missing code defaults to 1, so only an explicit 0 counts as success; other codes show
        // nothing.
        val code = json.optInt("code", 1)
        if (code == 0) {
            // A missing in_list reads as false and shows the removed message.
            val inList = json.optBoolean("in_list", false)
            if (inList) {
                Toast.makeText(requireContext(), "Added to My List", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(requireContext(), "Removed from My List", Toast.LENGTH_SHORT).show()
            }
        }
    }
