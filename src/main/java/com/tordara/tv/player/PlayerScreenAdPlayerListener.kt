/*
 * Calls the caller's onDone when the ad reaches its end or fails, so a playback error moves on
 * just like a finished ad.
 */
package com.tordara.tv.player

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class PlayerScreenAdPlayerListener internal constructor(
    private val onDone: () -> Unit,            // Callback from caller
) : Player.Listener {

    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_ENDED) onDone()
    }

    override fun onPlayerError(error: PlaybackException) {
        onDone()
    }
}
