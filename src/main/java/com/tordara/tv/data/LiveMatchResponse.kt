/*
 * Wraps one optional match with a success flag and message.
 */
package com.tordara.tv.data

data class LiveMatchResponse(
    val success: Boolean = false,
    val message: String = "",
    val match: LiveMatch? = null
)
