/*
 * Copies player callbacks into Compose state: the playing and buffering flags and an error text
 * the screen can show.
 */
package com.tordara.tv.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class PlayerScreenPlayerListener internal constructor(
    private val isPlayingState: MutableState<Boolean>,
    private val isBufferingState: MutableState<Boolean>,
    private val errorMsgState: MutableState<String?>,
) : Player.Listener {

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlayingState.value = playing
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Any other state, such as READY, ENDED or IDLE, sets the buffering flag to false.
        isBufferingState.value = state == Player.STATE_BUFFERING
        // An error message stays set until playback reaches READY again; other states leave it
        // unchanged.
        if (state == Player.STATE_READY) errorMsgState.value = null
    }

    override fun onPlayerError(error: PlaybackException) {
        errorMsgState.value = error.localizedMessage ?: "Playback error"
    }
}
