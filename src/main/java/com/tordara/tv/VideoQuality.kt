/*
 * Maps stored height caps to selectable labels.
 */
package com.tordara.tv

/**
 * Selectable video height ceilings. 0 means "no cap".
 */
enum class VideoQuality(val label: String, val maxHeight: Int) {
    AUTO("Auto (best available)", 0),
    HIGH("High · 1080p", 1080),
    MEDIUM("Medium · 720p", 720),
    LOW("Data saver · 480p", 480);

    companion object {
        /**
         * Unknown heights fall back to AUTO, so a stored 360 gives AUTO while 720 gives MEDIUM.
         */
        fun fromHeight(h: Int): VideoQuality = entries.firstOrNull { it.maxHeight == h } ?: AUTO
    }
}
