package com.tordara.tv.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DrawerState

/**
 * CloseDrawerAndScrollToTop — closes the drawer, then scrolls the list back
 * to its first item.
 */
internal suspend fun closeDrawerAndScrollToTop(
    drawerState: DrawerState,
    listState: LazyListState,
) {
    // close suspends until the drawer animation ends, so scrolling starts afterwards.
    drawerState.close()
    listState.animateScrollToItem(0)
}
