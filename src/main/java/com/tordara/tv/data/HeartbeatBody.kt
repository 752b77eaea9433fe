package com.tordara.tv.data

import com.google.gson.annotations.SerializedName

/**
 * Heartbeat request body, serialized as `device_id` + `channel_id`.
 */
data class HeartbeatBody(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("channel_id") val channelId: String,
)
