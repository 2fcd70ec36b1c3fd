/*
 * Sorts downloads by the first number after "Episode" or "EPS" in each title, ignoring case.
 */
package com.rensavan.app

import com.rensavan.app.db.DownloadEntity

internal class EpisodeNumberComparator : Comparator<DownloadEntity> {
    override fun compare(first: DownloadEntity, second: DownloadEntity): Int {
        // A title with no such number, or digits too big for an Int, counts as episode 1.
        val n0 = Regex("(?:Episode|EPS)\\s*(\\d+)", RegexOption.IGNORE_CASE).find(first.title)?.groupValues?.get(1)?.toIntOrNull()?:1
        val n1 = Regex("(?:Episode|EPS)\\s*(\\d+)", RegexOption.IGNORE_CASE).find(second.title)?.groupValues?.get(1)?.toIntOrNull()?:1
        return compareValues(n0, n1)
    }
}
