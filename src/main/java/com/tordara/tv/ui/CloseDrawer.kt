package com.tordara.tv.ui

import androidx.compose.material3.DrawerState

/**
 * CloseDrawer — closes the navigation drawer from its close button.
 */
internal suspend fun closeDrawer(drawerState: DrawerState) {
    // Suspends until the drawer finishes closing; call it from a coroutine.
    drawerState.close()
}
