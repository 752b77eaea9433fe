/*
 * Wires each drawer entry to a closing helper launched in the given coroutine scope, and for the
 * matches, settings and about entries also calls the matching navigation callback.
 */
package com.tordara.tv.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun DrawerSheetContent(
    scope: CoroutineScope, drawerState: DrawerState, listState: LazyListState,
    favorites: State<Set<String>>, ctx: Context,
    onOpenMatches: () -> Unit, onOpenSettings: () -> Unit, onOpenAbout: () -> Unit,
    feedState: MutableState<FeedState>,
) {
    // In the matches, settings and about handlers the navigation callback runs at once, without
    // waiting for the launched close to finish.
    DrawerSheet(
        onBrandClick = {
            scope.launch {
                closeDrawerAndScrollToTop(drawerState, listState)
            }
        },
        onFavouritesClick = {
            scope.launch {
                // Besides the drawer and list state, the helper also gets the context, the mutable
                // feed state and the current favourites set.
                closeDrawerAndScrollToFavorites(drawerState, listState, ctx, feedState, favorites)
            }
        },
        onMatchesClick = {
            scope.launch { closeDrawerForMatches(drawerState) }
            onOpenMatches()
        },
        onSettingsClick = {
            scope.launch { closeDrawerForSettings(drawerState) }
            onOpenSettings()
        },
        onAboutClick = {
            scope.launch { closeDrawerForAbout(drawerState) }
            onOpenAbout()
        },
        onCloseDrawer = {
            scope.launch { closeDrawer(drawerState) }
        },
    )
}
