/*
 * Describes one channel; streamType defaults to "hls" and isLive to true when they are not given.
 */
package com.tordara.tv.data

data class Channel(
    val id: String = "",
    val name: String = "",
    val logoUrl: String = "",
    val streamType: String = "hls",
    val isLive: Boolean = true,
    val premium: Boolean = false,
    val featured: Boolean = false
)
