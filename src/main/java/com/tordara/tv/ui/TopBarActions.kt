/*
 * Supplies top-bar action buttons. TopBarActions switches on the shared searchOpen flag, showing
 * either a close button or search and refresh buttons, and it refreshes by bumping an integer key.
 * MatchesTopBarActions implements a composable RowScope lambda, so an instance can fill an actions
 * slot directly. It shares the first ready match and reloads through its own counter.
 */
package com.tordara.tv.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.tordara.tv.ui.theme.TextMain

@Composable
internal fun RowScope.TopBarActions(
    searchQuery: MutableState<String>, searchOpen: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?, reloadKey: MutableIntState,
) {
    if (searchOpen.value) {
        // Closing clears the query as well as hiding the field, so reopening search starts empty.
        IconButton(onClick = {
            searchQuery.value = ""
            searchOpen.value = false
            keyboard?.hide()
        }) { Icon(Icons.Outlined.Close, "Close search", tint = TextMain) }
    } else {
        IconButton(onClick = { searchOpen.value = true }) {
            Icon(Icons.Outlined.Search, "Search", tint = TextMain)
        }
        // Incrementing yields a new value on every press, so repeated refreshes never look
        // unchanged.
        IconButton(onClick = { reloadKey.intValue = reloadKey.intValue + 1 }) {
            Icon(Icons.Outlined.Refresh, "Refresh", tint = TextMain)
        }
    }
}

internal class MatchesTopBarActions(
    private val matchListState: MutableState<MatchListState>,
    private val context: Context,
    private val reload: MutableIntState,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        val state by matchListState
        // Only the first match of a Ready state is used; any other state or an empty list gives
        // null, which hides the share button.
        val match = (state as? MatchListState.Ready)?.matches?.firstOrNull()
        if (match != null) {
            // For example, title "A vs B" with subtitle "Final - Live Cricket" gives "A vs B -
            // Final". A subtitle that is blank after stripping, or already contained in the title,
            // leaves just the title.
            IconButton(
                onClick = {
                    // Drop a trailing "- live cricket" suffix from the subtitle
                    val matchName = match.subtitle
                        .replace(Regex("\\s*-\\s*live cricket$", RegexOption.IGNORE_CASE), "")
                    val displayName = if (matchName.isNotBlank() && !match.title.contains(matchName, ignoreCase = true)) {
                        "${match.title} - $matchName"
                    } else {
                        match.title
                    }
                    shareText(context, "Watch $displayName live on TORDARA TV.", displayName)
                },
                content = { Icon(Icons.Filled.Share, contentDescription = "Share") },
            )
        }
        // Reload is shown in every state, unlike share.
        IconButton(
            onClick = { reload.intValue += 1 },
            content = { Icon(Icons.Filled.Refresh, contentDescription = "Reload") },
        )
    }
}
