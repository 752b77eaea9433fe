/*
 * Renders the source at a given index as a SourceCard, passing on the match's playable flag and
 * the play callback.
 */
package com.tordara.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.tordara.tv.data.LiveMatch
import com.tordara.tv.data.LiveMatchSource

internal class SourceItemContent(
    private val items: List<LiveMatchSource>,
    private val match: LiveMatch,
    private val onPlay: (LiveMatchSource) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so the lazy list's item count must equal the size of this
        // list.
        val source = items[index]
        SourceCard(
            source,
            match.isPlayable,
            onPlay,
        )
    }
}
