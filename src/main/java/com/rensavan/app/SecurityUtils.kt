/*
 * Supplies the base URL, worker URL and worker domain as strings. Each getter Base64-decodes a
 * stored constant, reads the bytes as UTF-8 and reverses the characters, and it does this again on
 * every access. Any exception while decoding returns a fixed fallback string instead. Only baseUrl
 * first checks the JVM system property "rensavan.base_url".
 */
package com.rensavan.app

import android.util.Base64

object SecurityUtils {

    // Endpoints are stored Base64-encoded and reversed.

    private const val ENCRYPTED_BASE_URL = "bW9jLnNlaXZvbWFjaXAvLzpzcHR0aA=="

    private const val ENCRYPTED_WORKER_URL = "dmVkLnNyZWtyb3cuZWRvbi1uZGMtbGFib2xnLmxkLXNlaXZvbWFjaXAvLzpzcHR0aA=="

    val baseUrl: String
        /**
         * The JvmName gives this getter its own JVM name, so it does not clash with getBaseUrl()
         * below, which has the same JVM signature.
         */
        @JvmName("baseUrlProperty") get() {
            // A set property wins over the decoded value and is returned exactly as given, with no
            // checks.
            System.getProperty("rensavan.base_url")?.let { return it }
            return try {
                val decoded = Base64.decode(ENCRYPTED_BASE_URL, Base64.DEFAULT)
                val str = String(decoded, Charsets.UTF_8)
                str.reversed()
            } catch (e: Exception) {
                "https://media-app.example"
            }
        }

    /**
     * Delegates to the property, so it returns the same value, including the system-property
     * override.
     */
    fun getBaseUrl(): String = baseUrl

    val workerUrl: String
        get() {
            return try {
                val decoded = Base64.decode(ENCRYPTED_WORKER_URL, Base64.DEFAULT)
                val str = String(decoded, Charsets.UTF_8)
                str.reversed()
            } catch (e: Exception) {
                "https://files-edge.example"
            }
        }

    // Helper to get Worker domain validation dynamically
    val workerDomain: String
        get() {
            return try {
                val encrypted = "dmVkLnNyZWtyb3c="
                val decoded = Base64.decode(encrypted, Base64.DEFAULT)
                String(decoded, Charsets.UTF_8).reversed()
            } catch (e: Exception) {
                "workers.dev"
            }
        }
}
