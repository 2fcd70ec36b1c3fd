/*
 * Sends a movie to the server's toggle-my-list action and reports the outcome. The form and
 * request are built on the caller's context. The blocking call runs on the IO dispatcher through
 * fetchToggleMyListBody. The parsed JSON goes to showToggleMyListResult on the main thread. Any
 * exception becomes a friendly toast.
 */
package com.rensavan.app

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

suspend fun HomeFragment.toggleMyList(movie: Movie, token: String) {
        try {
            val body = FormBody.Builder()
                .add("subject_id", movie.id)
                .add("title", movie.title)
                .add("cover_url", movie.coverUrl)
                .add("subject_type", if (movie.isSeries) "2" else "1")
                .add("vjname", movie.vjName)
                .build()

            val request = Request.Builder()
                .url("${SecurityUtils.baseUrl}/mobile_proxy_v2.php?action=toggle_my_list&token=$token")
                .post(body)
                .build()

            val responseBody = withContext(Dispatchers.IO) {
                fetchToggleMyListBody(request)
            }

            // A body that isn't JSON throws here and is handled by the catch block.
            val json = JSONObject(responseBody)
            withContext(Dispatchers.Main) {
                showToggleMyListResult(json)
            }
        } catch (e: Exception) {
            // Network and parse failures are told to the user, who can't tell otherwise whether
            // the list changed.
            withContext(Dispatchers.Main) {
                // Checked again because the fragment may have detached while the request ran.
                if (isAdded) Toast.makeText(requireContext(), AppErrors.friendly(e), Toast.LENGTH_SHORT).show()
            }
        }
    }
