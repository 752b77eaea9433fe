package com.tordara.tv.data

/** Ad lookup result; [ad] is null when none is returned. */
data class AdResponse(
    val success: Boolean = false,
    val ad: Ad? = null,
)
