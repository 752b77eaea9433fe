package com.tordara.tv.ui

import androidx.compose.material3.DrawerState

/**
 * CloseDrawer6 — closes the navigation drawer.
 */
internal suspend fun closeDrawer6(drawerState: DrawerState) {
    // Suspends until the drawer finishes closing; call it from a coroutine.
    drawerState.close()
}
