package com.tordara.tv.ui

import androidx.compose.material3.DrawerState

/**
 * CloseDrawerForAbout — closes the navigation drawer as About opens.
 */
internal suspend fun closeDrawerForAbout(drawerState: DrawerState) {
    // Suspends until the drawer finishes closing; call it from a coroutine.
    drawerState.close()
}
