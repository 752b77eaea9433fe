/*
 * Renders the LiveMatch at a lazy list index as a MatchListCard with detailsHint set to true. Its
 * click handler opens that match by id and is remembered per onOpenMatch and match pair, so
 * recompositions reuse it until either changes.
 */
package com.tordara.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.UiComposable
import com.tordara.tv.data.LiveMatch

internal class LiveMatchItemContent(
    private val items: List<LiveMatch>,
    private val onOpenMatch: (String) -> Unit
) : @Composable @UiComposable (LazyItemScope,
    Int
) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val m = items[index]
        val openMatch = remember(onOpenMatch, m) { LiveMatchOpenClick(onOpenMatch, m) }
        MatchListCard(m, openMatch, detailsHint = true)
    }
}
