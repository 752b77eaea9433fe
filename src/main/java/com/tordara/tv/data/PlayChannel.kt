package com.tordara.tv.data

/** Ready-to-play channel. */
data class PlayChannel(
    val id: String = "",
    val name: String = "",
    val streamUrl: String = "",
    val streamType: String = "hls",
    val drm: Drm = Drm(),
    val headers: Map<String, String> = emptyMap(),
    val isLive: Boolean = true,
)
