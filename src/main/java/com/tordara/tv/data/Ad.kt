package com.tordara.tv.data

/** An ad: video, click target and skip delay. */
data class Ad(
    val id: String = "",
    val name: String = "",
    val videoUrl: String = "",
    val streamType: String = "mp4",
    val clickUrl: String = "",
    val skipAfter: Int = 5,
)
