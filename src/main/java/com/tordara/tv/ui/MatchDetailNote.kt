/*
 * Picks one note about the match's playback state and shows it as small muted text in a lazy list.
 */
package com.tordara.tv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordara.tv.data.LiveMatch
import com.tordara.tv.ui.theme.TextMuted

internal class MatchDetailNote(
    private val match: LiveMatch,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The checks run in order, so a match that is both finished and stumps gets the finished
        // note; the waiting note appears only when none of the three flags is set.
        val note = if (match.isFinished) {
            "This match is over. The channel is still on air, so you can keep watching."
        } else if (match.isStumps) {
            "Play has finished for the day. The channel is still on air, so you can keep watching."
        } else if (match.isPlayable) {
            "Feeds are checked automatically. Offline servers are removed from this list."
        } else {
            "Servers become playable when the match goes live."
        }
        Text(
            note,
            color = TextMuted,
            fontSize = 12.sp,
            modifier = Modifier.padding(vertical = 8.dp),
        )
    }
}
