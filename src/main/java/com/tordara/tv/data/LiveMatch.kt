/*
 * Holds a match's details and stream sources, and derives its flags by exact, case-sensitive
 * string comparison.
 */
package com.tordara.tv.data

data class LiveMatch(
    val id: String = "",
    val title: String = "",
    val competition: String = "",
    val subtitle: String = "",
    val imageUrl: String = "",
    val venue: String = "",
    val startAt: String = "",
    val endAt: String = "",
    val status: String = "upcoming",
    val phase: String = "play",
    val statusText: String = "",
    val featured: Boolean = false,
    val sources: List<LiveMatchSource> = emptyList()
) {
    val isStumps: Boolean get() = phase == "stumps"
    val isFinished: Boolean get() = phase == "result"
    /**
     * Reads status, not phase, so a match at stumps can still be playable.
     */
    val isPlayable: Boolean get() = status == "live"
}
