package com.tordara.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.tordara.tv.ui.theme.TextMain

@Composable
private fun RowScope.TopBarActions(
    searchQuery: MutableState<String>, searchOpen: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?, reloadKey: MutableIntState,
) {
    // Closing search also clears the query, so filtering resets and the field is empty when
    // reopened.
    if (searchOpen.value) {
        IconButton(onClick = {
            searchQuery.value = ""
            searchOpen.value = false
            keyboard?.hide()
        }) { Icon(Icons.Outlined.Close, "Close search", tint = TextMain) }
    } else {
        IconButton(onClick = { searchOpen.value = true }) {
            Icon(Icons.Outlined.Search, "Search", tint = TextMain)
        }
        // Refresh only changes reloadKey, and anything keyed on it reruns. Past Int.MAX_VALUE the
        // count wraps to negative, which is still a change.
        IconButton(onClick = { reloadKey.intValue = reloadKey.intValue + 1 }) {
            Icon(Icons.Outlined.Refresh, "Refresh", tint = TextMain)
        }
    }
}
