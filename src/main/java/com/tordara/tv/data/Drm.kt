/*
 * Pairs a type string, defaulting to "none", with a license URL, defaulting to empty.
 */
package com.tordara.tv.data

data class Drm(
    val type: String = "none",
    val licenseUrl: String = "",
)
