/*
 * Holds one catalog entry's display and playback data; subjectId defaults to id, watchProgress and
 * watchDuration feed the adapter's progress percentage, and description, year and vjName stay
 * mutable.
 */
package com.rensavan.app

data class Movie(
    val id: String,
    val title: String,
    val coverUrl: String,
    var description: String = "",
    var year: String = "",
    val rating: String = "",
    val duration: String = "",
    val isPremium: Boolean = false,
    val isFree: Boolean = false,
    val isNew: Boolean = false,
    var vjName: String = "",
    val streamUrl: String = "",
    val subjectId: String = id,
    val genre: String = "",
    val isSeries: Boolean = false,
    val watchProgress: Long = 0,
    val watchDuration: Long = 0,
    val episode: Int = 1,
    val cast: List<CastMember> = emptyList()
)
