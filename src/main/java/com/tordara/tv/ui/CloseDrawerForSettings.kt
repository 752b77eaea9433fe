package com.tordara.tv.ui

import androidx.compose.material3.DrawerState

/**
 * CloseDrawerForSettings — closes the navigation drawer as Settings opens.
 */
internal suspend fun closeDrawerForSettings(drawerState: DrawerState) {
    // Suspends until the drawer finishes closing; call it from a coroutine.
    drawerState.close()
}
