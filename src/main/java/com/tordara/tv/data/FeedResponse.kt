/*
 * Feed reply fields, each defaulted: success false, live true, a blank message, and empty promo,
 * live-match and category lists.
 */
package com.tordara.tv.data

data class FeedResponse(
    val success: Boolean = false,
    val live: Boolean = true,
    val message: String = "",
    val promos: List<Promo> = emptyList(),
    val liveMatches: List<LiveMatch> = emptyList(),
    val categories: List<Category> = emptyList(),
)
