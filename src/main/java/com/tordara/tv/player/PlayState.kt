package com.tordara.tv.player

import com.tordara.tv.data.PlayChannel

/** What PlayerScreen shows: the play call still running, its failure, or the channel to play. */
sealed interface PlayState {
    data object Loading : PlayState
    data class Error(val msg: String) : PlayState
    data class Ready(val channel: PlayChannel) : PlayState
}
