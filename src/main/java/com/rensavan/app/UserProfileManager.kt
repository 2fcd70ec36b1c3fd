/*
 * Fetches the user's profile from the server on the IO dispatcher and caches it in the
 * "pica_prefs" SharedPreferences. syncProfile sends the stored token as a query parameter and the
 * stored email as an X-User-Email header. It writes back only when the HTTP call succeeds, the
 * JSON code is 0 and a data object is present. Every other path, exceptions included, returns
 * false and leaves the prefs unchanged.
 */
package com.rensavan.app

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

object UserProfileManager {
    private val client = NetworkModule.client

    suspend fun syncProfile(context: Context): Boolean = withContext(Dispatchers.IO) {
        try {
            val prefs: SharedPreferences = context.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
            val token = prefs.getString("user_token", "") ?: ""
            val storedEmail = prefs.getString("user_email", "") ?: ""
            
            // Without a stored email the sync stops before any request is made, but an empty token
            // alone does not stop it.
            if (storedEmail.isEmpty()) return@withContext false
            
            val url = SecurityUtils.getBaseUrl() + "/mobile_proxy_v2.php?action=get_profile&token=$token"
            
            val request = Request.Builder()
                .url(url)
                .header("X-User-Email", storedEmail)
                .build()

            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val responseBody = response.body?.string() ?: "{}"
                val json = JSONObject(responseBody)
                
                // A missing code defaults to 1, so only an explicit 0 counts as success.
                val code = json.optInt("code", 1)
                if (code == 0) {
                    val data = json.optJSONObject("data")
                    if (data != null) {
                        val serverName = data.optString("name", "")
                        // The fallback is the part of the stored email before the first @, and an
                        // email with no @ is used whole.
                        val name = if (serverName.isNotEmpty()) {
                            serverName
                        } else {
                            // If server name is empty, parse it from email pre-@
                            storedEmail.substringBefore("@")
                        }
                        val status = data.optString("status", "inactive")
                        // The server's email overwrites user_email below, and the stored value is
                        // kept only when the field is absent.
                        val email = data.optString("email", storedEmail)
                        val memberSince = data.optString("created_at", "--")
                        val credits = data.optInt("movies_left", 0)
                        val referrals = data.optInt("referrals", 0)
                        // When plan_expires is absent, status "active" stores "Active" and any
                        // other status stores "Expired".
                        val planExpires = data.optString("plan_expires", if (status == "active") "Active" else "Expired")

                        // apply() updates the in-memory prefs at once and writes to disk
                        // asynchronously, so true can be returned before the disk write finishes.
                        prefs.edit()
                            .putBoolean("is_logged_in", true)
                            .putString("user_name", name)
                            .putString("user_email", email)
                            .putString("subscription_status", status)
                            .putInt("cached_credits", credits)
                            .putInt("cached_referrals", referrals)
                            .putString("cached_expiry", planExpires)
                            .putString("cached_member", memberSince)
                            .apply()

                        return@withContext true
                    }
                }
            } else response.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        false
    }
}
