/*
 * Describes one stream source of a match, defaulting to type hls and health unchecked.
 */
package com.tordara.tv.data

data class LiveMatchSource(
    val id: String = "",
    val label: String = "Server",
    val channelId: String = "",
    val channelName: String = "",
    val logoUrl: String = "",
    val streamType: String = "hls",
    val health: String = "unchecked"
)
