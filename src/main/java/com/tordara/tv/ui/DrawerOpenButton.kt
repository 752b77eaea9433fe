/*
 * Shows a menu icon button that opens the navigation drawer.
 */
package com.tordara.tv.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.tordara.tv.ui.theme.TextMain
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun DrawerOpenButton(scope: CoroutineScope, drawerState: DrawerState) {
    // DrawerState.open suspends until the animation ends, so it must run in a coroutine rather
    // than directly in the click handler.
    IconButton(onClick = { scope.launch { drawerState.open() } }) {
        Icon(Icons.Outlined.Menu, "Open menu", tint = TextMain)
    }
}
