/*
 * Represents a match list as loading, ready with its matches, or failed with a message.
 */
package com.tordara.tv.ui

import com.tordara.tv.data.LiveMatch

internal sealed interface MatchListState {
    data object Loading : MatchListState

    data class Ready(
        val matches: List<LiveMatch>,
    ) : MatchListState

    data class Error(
        val message: String,
    ) : MatchListState
}
