/*
 * Builds the home screen: it fetches the feed and shows it under a top bar with search, inside a
 * navigation drawer. HomeScreen owns every piece of state (feed, reload counter, search text and
 * visibility, drawer, list position) and passes the holders themselves to the drawer, top bar and
 * body functions. Incrementing the reload counter is what starts a new fetch. buildRows is a plain
 * function of the feed state and favourite ids, with no state of its own.
 */
package com.tordara.tv.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordara.tv.FavoritesStore
import com.tordara.tv.data.Api
import com.tordara.tv.data.FeedResponse
import com.tordara.tv.ui.theme.Bg
import com.tordara.tv.ui.theme.Teal
import com.tordara.tv.ui.theme.TextMain
import com.tordara.tv.ui.theme.TextMuted

/**
 * Loading lasts until the fetch ends; Error keeps only the message to show.
 */
internal sealed interface FeedState {
    data object Loading : FeedState
    data class Error(val msg: String) : FeedState
    data class Ready(val feed: FeedResponse) : FeedState
}

/**
 * The home rows in display order. Empty unless the feed is ready; favourites are looked up in
 * every category, each channel once.
 */
internal fun buildRows(state: FeedState, favorites: Set<String>): List<Row> {
    val feed = (state as? FeedState.Ready)?.feed ?: return emptyList()
    // Example order for a non-live feed with a message, one top promo, matches, one favourite and
    // two non-empty categories, one holding a featured channel: Banner, RotationNotice, the top
    // promo, LiveMatches, Favs, Featured, Cat, Cat, then any other promos.
    val rows = mutableListOf<Row>()
    if (feed.message.isNotBlank()) rows += Row.Banner(feed.message)
    // Shown only when the feed is not live yet still has categories; an empty non-live feed gets
    // no notice.
    if (!feed.live && feed.categories.isNotEmpty()) rows += Row.RotationNotice
    // Promos are split by placement: exactly "top" goes here, and every other value, blank
    // included, goes to the end.
    feed.promos.filter { it.placement == "top" }.forEach { rows += Row.PromoBlock(it) }
    if (feed.liveMatches.isNotEmpty()) rows += Row.LiveMatches(feed.liveMatches)
    // Favourites follow category order, not the order in which they were starred. Ids absent from
    // the feed simply produce nothing.
    val favs = feed.categories.flatMap { it.channels }.filter { it.id in favorites }.distinctBy { it.id }
    if (favs.isNotEmpty()) rows += Row.Favs(favs)
    // Only the first featured channel found, scanning categories in order, becomes the hero.
    feed.categories.firstNotNullOfOrNull { c -> c.channels.firstOrNull { it.featured }?.let { Row.Featured(it, c.name) } }
        ?.let { rows += it }
    // Categories without channels get no row.
    feed.categories.filter { it.channels.isNotEmpty() }.forEach { rows += Row.Cat(it) }
    feed.promos.filter { it.placement != "top" }.forEach { rows += Row.PromoBlock(it) }
    return rows
}

@Composable
fun HomeScreen(
    onPlay: (String) -> Unit,
    onOpenCategory: (String) -> Unit,
    onOpenMatches: () -> Unit,
    onOpenMatch: (String) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAbout: () -> Unit,
) {
    // Plain remember means the feed is fetched again whenever HomeScreen re-enters composition,
    // such as on returning from another screen, because MainActivity composes only the top screen.
    val feedState = remember { mutableStateOf<FeedState>(FeedState.Loading) }
    val reloadKey = remember { mutableIntStateOf(0) }
    val favorites = FavoritesStore.favorites.collectAsState()
    // Search visibility and text use rememberSaveable, so unlike the feed they survive
    // configuration changes while this screen stays composed.
    val searchOpen = rememberSaveable { mutableStateOf(false) }
    val searchQuery = rememberSaveable { mutableStateOf("") }
    val searchFocusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val ctx = LocalContext.current

    // Each change of reloadKey (refresh, Retry) fetches the feed again.
    LaunchedEffect(reloadKey.intValue) {
        // Set back to Loading first, so a retry shows the loading state rather than the old error.
        feedState.value = FeedState.Loading
        feedState.value = try {
            // Any exception becomes Error with its message, or with the fallback text when the
            // message is null.
            FeedState.Ready(Api.service.feed())
        } catch (e: Exception) {
            FeedState.Error(e.message ?: "Could not load channels")
        }
    }

    // The field exists only while search is open, so focus is asked for once it opens.
    LaunchedEffect(searchOpen.value) {
        if (searchOpen.value) searchFocusRequester.requestFocus()
    }

    // The drawer content, top bar and body receive the state holders, not their values, so any
    // change they make lands in this screen's state.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            DrawerSheetContent(
                scope, drawerState, listState, favorites, ctx,
                onOpenMatches, onOpenSettings, onOpenAbout, feedState,
            )
        },
    ) {
        Scaffold(
            topBar = {
                TopBarContent(searchFocusRequester, keyboard, searchQuery, searchOpen, scope, drawerState, reloadKey)
            },
            containerColor = Bg,
        ) { pad ->
            HomeScreenBody(
                keyboard, onPlay, listState, searchOpen, onOpenMatches, onOpenMatch, onOpenCategory,
                feedState, reloadKey, favorites, searchQuery,
            )(pad)
        }
    }
}

/** The drawer: the brand (back to the top), then Favourites, Live matches, Settings and About. */
@Composable
internal fun DrawerSheet(
    onBrandClick: () -> Unit,
    onFavouritesClick: () -> Unit,
    onMatchesClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onAboutClick: () -> Unit,
    onCloseDrawer: () -> Unit,
) {
    // Layout only: every tap goes to a callback, so the caller decides whether to close the drawer
    // or navigate.
    ModalDrawerSheet(drawerContainerColor = Bg) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The wordmark takes the remaining width and is the brand's tap target; the close
            // button keeps its own size at the end.
            Row(Modifier.weight(1f).clickable { onBrandClick() }.padding(vertical = 8.dp)) {
                Wordmark(fontSize = 24.sp)
            }
            IconButton(onClick = onCloseDrawer) { Icon(Icons.Outlined.Close, "Close menu", tint = TextMuted) }
        }
        Spacer(Modifier.height(12.dp))
        // The same label goes to DrawerRowIcon and to the row text. Favourites and Live matches
        // are tinted teal, and the other two rows muted.
        DrawerRow(DrawerRowIcon(Icons.Outlined.StarOutline, "Favourites", Teal), "Favourites", onFavouritesClick)
        DrawerRow(DrawerRowIcon(Icons.Outlined.LiveTv, "Live matches", Teal), "Live matches", onMatchesClick)
        DrawerRow(DrawerRowIcon(Icons.Outlined.Settings, "Settings", TextMuted), "Settings", onSettingsClick)
        DrawerRow(DrawerRowIcon(Icons.Outlined.Info, "About", TextMuted), "About", onAboutClick)
    }
}

@Composable
private fun DrawerRow(icon: DrawerRowIcon, label: String, onClick: () -> Unit) {
    // selected is always false, so no entry is ever highlighted as the current one.
    NavigationDrawerItem(
        label = { Text(label, color = TextMain) },
        selected = false,
        onClick = onClick,
        icon = { icon() },
        modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
    )
}
