package com.tordara.tv.ui

import androidx.compose.material3.DrawerState

/**
 * CloseDrawerForMatches — closes the navigation drawer as Live matches opens.
 */
internal suspend fun closeDrawerForMatches(drawerState: DrawerState) {
    // Suspends until the drawer finishes closing; call it from a coroutine.
    drawerState.close()
}
