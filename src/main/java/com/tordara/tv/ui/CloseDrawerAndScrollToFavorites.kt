package com.tordara.tv.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * CloseDrawerAndScrollToFavorites — closes the drawer, then scrolls to the
 * favorites row, or shows a toast when there is no such row.
 */
internal suspend fun closeDrawerAndScrollToFavorites(
    drawerState: DrawerState,
    listState: LazyListState,
    context: Context,
    feedState: MutableState<FeedState>,
    favorites: State<Set<String>>,
) {
    drawerState.close()
    // Rows are rebuilt from the feed and favorites values read at this moment.
    val rows: List<Row> = buildRows(feedState.value, favorites.value)
    val index = rows.indexOfFirst { it is Row.Favs }
    // indexOfFirst yields -1 when there is no Row.Favs row, so a toast replaces the scroll.
    if (index >= 0) {
        listState.animateScrollToItem(index)
    } else {
        Toast.makeText(context, "No favorites yet — tap ♥ on a channel", Toast.LENGTH_SHORT)
            .show()
    }
}
