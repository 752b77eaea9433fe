package com.tordara.tv.ui

import androidx.compose.material3.DrawerState

/**
 * CloseDrawer4 — closes the navigation drawer.
 */
internal suspend fun closeDrawer4(drawerState: DrawerState) {
    // Suspends until the drawer finishes closing; call it from a coroutine.
    drawerState.close()
}
