/*
 * Turns raw error text into fixed user-facing messages: friendly lowercases the text and returns
 * the constant for the first keyword group it contains, falling back to GENERIC. The constants can
 * also be used directly.
 */
package com.rensavan.app

/**
 * User-safe error copy.
 */
object AppErrors {
    const val GENERIC = "Something went wrong. Please try again."
    const val LOGIN_REQUIRED = "Please log in to continue."
    const val SESSION_EXPIRED = "Your session has expired. Please log out and sign in again."
    const val NO_INTERNET = "No internet connection. Please check your network and try again."
    const val PREMIUM_REQUIRED = "This content is for Premium members. Upgrade to watch."
    const val CONTENT_UNAVAILABLE =
        "This content is currently unavailable. Please try again later."
    const val STREAM_NOT_READY = "Stream is not ready yet. Please try again in a moment."
    const val DOWNLOAD_FAILED = "Download failed. Please check your connection and try again."
    const val EPISODE_LOAD_FAILED = "Unable to load this episode. Please try again."
    const val CONTENT_NOT_FOUND = "Content not found. It may have been removed."
    const val SERVER_ERROR = "Our servers are busy. Please try again in a moment."
    const val FILE_NOT_FOUND = "The file could not be found. Please try downloading again."

    /** Maps a throwable or API message to safe UI copy. */
    fun friendly(raw: String?): String {
        // Null, empty or whitespace-only input yields GENERIC before any matching.
        if (raw.isNullOrBlank()) return GENERIC
        val lower = raw.trim().lowercase()

        // Branches are checked top to bottom and the first match wins, so order settles
        // overlapping text: "Download timeout" returns NO_INTERNET, not DOWNLOAD_FAILED.
        return when {
            // Matching is by substring, so any message containing "token" counts as an expired
            // session.
            lower.contains("invalid session") ||
                lower.contains("session expired") ||
                lower.contains("not logged in") ||
                lower.contains("unauthorized") ||
                lower.contains("unauthenticated") ||
                lower.contains("token") -> SESSION_EXPIRED

            lower.contains("premium") ||
                lower.contains("subscription") ||
                lower.contains("access denied") ||
                lower.contains("locked") -> PREMIUM_REQUIRED

            // "Stream URL not found" matches "stream" here and returns CONTENT_UNAVAILABLE before
            // the later "not found" check is reached.
            lower.contains("stream") ||
                lower.contains("url not found") ||
                lower.contains("no stream") -> CONTENT_UNAVAILABLE

            lower.contains("network") ||
                lower.contains("timeout") ||
                lower.contains("connect") ||
                lower.contains("socket") ||
                lower.contains("unreachable") -> NO_INTERNET

            lower.contains("download") -> DOWNLOAD_FAILED

            // Substring matching means "404" anywhere in the text, even inside a longer number,
            // selects this message.
            lower.contains("not found") || lower.contains("404") -> CONTENT_NOT_FOUND

            // "server" also matches words such as "servers".
            lower.contains("server") ||
                lower.contains("500") ||
                lower.contains("502") ||
                lower.contains("503") -> SERVER_ERROR

            // Logout and success messages are shown as they are.
            lower.contains("log out") ||
                lower.contains("logged out") ||
                lower.contains("success") -> raw
            else -> GENERIC
        }
    }

    /**
     * A null throwable, or one with no message, gives GENERIC through the string overload.
     */
    fun friendly(e: Throwable?): String = friendly(e?.message)
}
