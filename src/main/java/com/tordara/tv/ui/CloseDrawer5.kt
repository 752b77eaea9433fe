package com.tordara.tv.ui

import androidx.compose.material3.DrawerState

/**
 * CloseDrawer5 — closes the navigation drawer.
 */
internal suspend fun closeDrawer5(drawerState: DrawerState) {
    // Suspends until the drawer finishes closing; call it from a coroutine.
    drawerState.close()
}
