/*
 * Result of a play call: success flag, message and nullable channel.
 */
package com.tordara.tv.data

data class PlayResponse(
    val success: Boolean = false,
    val message: String = "",
    val channel: PlayChannel? = null,
)
