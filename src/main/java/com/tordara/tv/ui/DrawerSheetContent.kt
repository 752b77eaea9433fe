package com.tordara.tv.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every item goes through scope because DrawerState.close() and open() suspend, and click handlers
 * are not coroutines.
 */
@Composable
private fun DrawerSheetContent(
    scope: CoroutineScope, drawerState: DrawerState, listState: LazyListState,
    favorites: State<Set<String>>, ctx: Context,
    onOpenMatches: () -> Unit, onOpenSettings: () -> Unit, onOpenAbout: () -> Unit,
    feedState: MutableState<FeedState>,
) {
    // Matches, Settings and About launch close() and call their callback without waiting, so the
    // new screen opens while the drawer is still animating shut.
    DrawerSheet(
        onBrandClick = {
            scope.launch {
                closeDrawerAndScrollToTop(drawerState, listState)
            }
        },
        onFavouritesClick = {
            scope.launch {
                refreshFavorites(drawerState, listState, ctx, feedState, favorites)
            }
        },
        onMatchesClick = {
            scope.launch { drawerState.close() }
            onOpenMatches()
        },
        onSettingsClick = {
            scope.launch { drawerState.close() }
            onOpenSettings()
        },
        onAboutClick = {
            scope.launch { drawerState.close() }
            onOpenAbout()
        },
        onCloseDrawer = {
            scope.launch { drawerState.close() }
        },
    )
}
