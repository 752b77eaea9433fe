/*
 * Cleanup for the ad ExoPlayer when its Compose effect ends; the listener is removed before
 * release so no callback reaches it during teardown.
 */
package com.tordara.tv.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerScreenAdPlayerDispose(
    private val exo: ExoPlayer,                // Ad player instance
    private val listener: PlayerScreenAdPlayerListener, // Registered listener
) : DisposableEffectResult {

    override fun dispose() {
        exo.removeListener(listener)
        exo.release()
    }
}
