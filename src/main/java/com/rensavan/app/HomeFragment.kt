package com.rensavan.app

import kotlin.math.abs

// ---- Fuzzy search helpers ----

fun String.fuzzyContains(query: String): Boolean {
    // Fast exact contains check first
    if (this.contains(query)) return true
    // Only run fuzzy for queries >=4 chars to avoid false positives on small words
    if (query.length < 4) return false
    val words = this.split(Regex("\\s+"))
    // Example: "matirx" (6 chars) allows 2 edits and matches "matrix"; a 4 or 5 char query allows
    // 1.
    val threshold = if (query.length <= 5) 1 else 2
    return words.any { word ->
        val lenDiff = abs(word.length - query.length)
        // The length check runs first because any length gap larger than the threshold already
        // exceeds it, avoiding the distance computation.
        lenDiff <= threshold && levenshtein(word, query) <= threshold
    }
}

fun levenshtein(a: String, b: String): Int {
    // Single-row edit distance: dp[j] holds the cost for the current prefix of a against the first
    // j chars of b, and prev keeps the diagonal value.
    val dp = IntArray(b.length + 1) { it }
    for (i in 1..a.length) {
        var prev = dp[0]
        dp[0] = i
        for (j in 1..b.length) {
            val temp = dp[j]
            dp[j] = minOf(
                dp[j] + 1,
                dp[j - 1] + 1,
                prev + if (a[i - 1] == b[j - 1]) 0 else 1
            )
            prev = temp
        }
    }
    return dp[b.length]
}
