/*
 * Hosts the whole app in one Compose activity and routes between screens with a back stack of
 * Screen values held in Compose state. Each screen gets callbacks that push a new entry or pop the
 * current one, and only the top entry decides what is drawn. UpdatePrompts is layered above
 * whichever screen that is.
 */
package com.tordara.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.tordara.tv.player.PlayerScreen
import com.tordara.tv.ui.AboutScreen
import com.tordara.tv.ui.CategoryScreen
import com.tordara.tv.ui.HomeScreen
import com.tordara.tv.ui.MatchDetailScreen
import com.tordara.tv.ui.MatchesScreen
import com.tordara.tv.ui.SettingsScreen
import com.tordara.tv.ui.UpdatePrompts
import com.tordara.tv.ui.theme.Bg
import com.tordara.tv.ui.theme.TordaRaTvTheme

/** The screens the app switches between; no navigation library, just a back stack of these. */
private sealed interface Screen {
    /**
     * Arguments are plain string ids, so entries compare by value.
     */
    data object Home : Screen
    data class Category(val id: String) : Screen
    data class Player(val channelId: String) : Screen
    data object Matches : Screen
    data class MatchDetail(val id: String) : Screen
    data object Settings : Screen
    data object About : Screen
}

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TordaRaTvTheme {
                // Home stays at the bottom; Back pops one screen, and on Home it leaves the app.
                val stack = remember { mutableStateListOf<Screen>(Screen.Home) }
                // open always pushes, even when the top entry is equal. For example, Home →
                // Matches → MatchDetail(x) → Player(c) leaves four entries, and Back pops them one
                // at a time. The stack is kept with remember, not saved, so a recreated activity
                // starts again at Home.
                val open: (Screen) -> Unit = { stack.add(it) }
                // finish() is reached only when a screen calls back with Home alone on the stack,
                // because the system Back is not intercepted then.
                val back: () -> Unit = { if (stack.size > 1) stack.removeAt(stack.lastIndex) else finish() }
                // Disabled on Home, so the system's own Back handling runs there instead of this
                // lambda.
                BackHandler(enabled = stack.size > 1, onBack = back)
                Box(Modifier.fillMaxSize().background(Bg)) {
                    // Only the top entry is composed. Screens below it leave composition, so state
                    // they keep with remember is rebuilt when they return to the top.
                    when (val screen = stack.last()) {
                        Screen.Home -> HomeScreen(
                            onPlay = { open(Screen.Player(it)) },
                            onOpenCategory = { open(Screen.Category(it)) },
                            onOpenMatches = { open(Screen.Matches) },
                            onOpenMatch = { open(Screen.MatchDetail(it)) },
                            onOpenSettings = { open(Screen.Settings) },
                            onOpenAbout = { open(Screen.About) },
                        )
                        is Screen.Category -> CategoryScreen(screen.id, back) { open(Screen.Player(it)) }
                        is Screen.Player -> PlayerScreen(screen.channelId, back)
                        Screen.Matches -> MatchesScreen(back) { open(Screen.MatchDetail(it)) }
                        is Screen.MatchDetail -> MatchDetailScreen(screen.id, back) { open(Screen.Player(it)) }
                        Screen.Settings -> SettingsScreen(back)
                        Screen.About -> AboutScreen(back)
                    }
                    // Drawn over every screen; renders nothing unless an update is due.
                    UpdatePrompts()
                }
            }
        }
    }
}
