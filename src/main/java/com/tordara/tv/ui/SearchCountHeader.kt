/*
 * Shows a muted header counting the search hits, using the singular only for exactly one. One hit
 * gives "1 channel found", while zero or three hits give "0 channels found" or "3 channels found".
 * The count comes from the list passed at construction.
 */
package com.tordara.tv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.UiComposable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordara.tv.ui.theme.TextMuted

internal class SearchCountHeader(private val hits: List<SearchHit>) : @Composable @UiComposable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(
            "${hits.size} ${if (hits.size == 1) "channel" else "channels"} found",
            color = TextMuted, fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        )
    }
}
