/*
 * Renders the search result at a given index through SearchResultRow, forwarding onPlay.
 */
package com.tordara.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.tordara.tv.data.Channel

internal class SearchResultsItem(
    private val items: List<Any?>,
    private val onPlay: (Channel) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Precondition: items holds only SearchHit values at the indices asked for, or this cast
        // throws.
        val hit = items[index] as SearchHit
        SearchResultRow(hit, onPlay)
    }
}
