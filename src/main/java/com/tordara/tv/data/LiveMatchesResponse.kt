/*
 * Wraps a match list, empty by default, with a success flag and message.
 */
package com.tordara.tv.data

data class LiveMatchesResponse(
    val success: Boolean = false,
    val message: String = "",
    val matches: List<LiveMatch> = emptyList()
)
