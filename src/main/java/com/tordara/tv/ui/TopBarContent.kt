/*
 * Builds the app bar with a search field as title, a drawer-open button as navigation icon, and
 * action buttons. The search query, open flag and keyboard controller go to both the field and the
 * actions, so both read and change the same state. The coroutine scope and drawer state go only to
 * the drawer button, and reloadKey only to the actions.
 */
package com.tordara.tv.ui

import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.tordara.tv.ui.theme.Bg
import kotlinx.coroutines.CoroutineScope

/**
 * TopAppBar is an experimental Material 3 API, hence the opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TopBarContent(
    searchFocusRequester: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    searchQuery: MutableState<String>,
    searchOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    drawerState: DrawerState,
    reloadKey: MutableIntState,
) {
    TopAppBar(
        title = {
            SearchFieldContent(
                searchFocusRequester = searchFocusRequester,
                keyboard = keyboard,
                searchQuery = searchQuery,
                searchOpen = searchOpen,
            )
        },
        navigationIcon = {
            DrawerOpenButton(scope = scope, drawerState = drawerState)
        },
        actions = { TopBarActions(searchQuery = searchQuery, searchOpen = searchOpen, keyboard = keyboard, reloadKey = reloadKey) },
        // Match the app background; the other colors keep their defaults.
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Bg,
        ),
    )
}
