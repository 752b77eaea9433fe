/*
 * Shows one category's channels as a searchable grid. CategoryScreen fetches the feed, picks the
 * category whose id matches categoryId, and moves a private CategoryState through Loading, Error,
 * Missing or Ready. The top bar's search field and the grid read the same searchQuery state, so
 * typing refilters CategoryGrid in place without fetching again. Retry increments reloadKey, which
 * re-runs the load effect, and reloadKey is also handed to TopBarActions. Tapping a card passes
 * the channel's id to onPlay.
 */
package com.tordara.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.tordara.tv.data.Api
import com.tordara.tv.data.Category
import com.tordara.tv.data.Channel
import com.tordara.tv.ui.theme.Bg
import com.tordara.tv.ui.theme.Card2
import com.tordara.tv.ui.theme.Purple
import com.tordara.tv.ui.theme.TextMain
import com.tordara.tv.ui.theme.TextMuted

/**
 * Exactly one of these states is drawn in the body at a time. Only Ready carries the category, and
 * Missing means the feed loaded but held no category with the requested id.
 */
private sealed interface CategoryState {
    data object Loading : CategoryState
    data class Error(val message: String) : CategoryState
    data object Missing : CategoryState
    data class Ready(val category: Category) : CategoryState
}

/**
 * Owns the screen's state and wires it together. The load state is remembered per categoryId, so a
 * new id starts again at Loading. The search flag and text are saveable and survive configuration
 * changes, but the loaded category is not saved and is fetched again when the screen is recreated.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoryScreen(categoryId: String, onBack: () -> Unit, onPlay: (String) -> Unit) {
    val state = remember(categoryId) { mutableStateOf<CategoryState>(CategoryState.Loading) }
    val reloadKey = remember { mutableIntStateOf(0) }
    val searchOpen = rememberSaveable { mutableStateOf(false) }
    val searchQuery = rememberSaveable { mutableStateOf("") }
    val requester = remember { FocusRequester() }
    val controller = LocalSoftwareKeyboardController.current

    // Runs on first composition and again whenever categoryId changes or reloadKey is incremented,
    // which is how Retry works. Setting Loading first makes a reload show the spinner instead of
    // the previous result or error.
    LaunchedEffect(categoryId, reloadKey.intValue) {
        state.value = CategoryState.Loading
        state.value = try {
            // The whole feed is fetched and scanned for the first category whose id equals
            // categoryId. A failed request lands in Error, and an absent id lands in Missing.
            val category = Api.service.feed().categories.firstOrNull { it.id == categoryId }
            if (category != null) CategoryState.Ready(category) else CategoryState.Missing
        } catch (e: Exception) {
            // Uses a fixed text when the exception carries no message.
            CategoryState.Error(e.message ?: "Could not load channels")
        }
    }

    // Focus is requested only after search opens, because the field that requester is passed to
    // exists only while searchOpen is true.
    LaunchedEffect(searchOpen.value) {
        if (searchOpen.value) requester.requestFocus()
    }

    // Enabled only while searching, so Back first closes search instead of leaving the screen.
    // Clearing the query makes the grid show every channel again, and the keyboard is hidden. With
    // search closed, this handler does not intercept Back.
    BackHandler(enabled = searchOpen.value) {
        searchQuery.value = ""
        searchOpen.value = false
        controller?.hide()
    }

    // Null until the load succeeds, which leaves the title empty and hides the share action.
    val currentCategory = (state.value as? CategoryState.Ready)?.category

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    CategorySearchTitle(
                        requester = requester,
                        controller = controller,
                        searchQuery = searchQuery,
                        searchOpen = searchOpen,
                        currentCategory = currentCategory,
                    )
                },
                navigationIcon = { BackIconContent(onBack)() },
                actions = {
                    CategoryTopBarActions(
                        searchQuery = searchQuery,
                        searchOpen = searchOpen,
                        controller = controller,
                        currentCategory = currentCategory,
                        reloadKey = reloadKey,
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Bg),
            )
        },
        containerColor = Bg,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when (val current = state.value) {
                CategoryState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = Purple)
                is CategoryState.Error -> CategoryMessage("Couldn't load channels", current.message, "Retry") { reloadKey.intValue++ }
                CategoryState.Missing -> CategoryMessage("Category unavailable", "This category may have been renamed or removed.", "Go back", onBack)
                is CategoryState.Ready -> CategoryGrid(current.category, searchQuery.value, onPlay)
            }
        }
    }
}

/** The search field while search is open, else the category's name. */
@Composable
private fun CategorySearchTitle(
    requester: FocusRequester, controller: SoftwareKeyboardController?,
    searchQuery: MutableState<String>, searchOpen: MutableState<Boolean>, currentCategory: Category?,
) {
    if (searchOpen.value) {
        SearchFieldContent(requester, controller, searchQuery, searchOpen)
    } else {
        Text(currentCategory?.name.orEmpty(), color = TextMain, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Search and refresh as on home, plus sharing the category once it has loaded. */
@Composable
private fun RowScope.CategoryTopBarActions(
    searchQuery: MutableState<String>, searchOpen: MutableState<Boolean>,
    controller: SoftwareKeyboardController?, currentCategory: Category?, reloadKey: MutableIntState,
) {
    val context = LocalContext.current
    TopBarActions(searchQuery, searchOpen, controller, reloadKey)
    // Sharing is offered only once the category is loaded, since both the message and the share
    // title use its name.
    if (currentCategory != null) {
        IconButton(onClick = { shareText(context, "Watch ${currentCategory.name} live on TORDARA TV.", currentCategory.name) }) {
            Icon(Icons.Outlined.Share, "Share", tint = TextMain)
        }
    }
}

/**
 * The BoxScope receiver lets the column centre itself in the body's Box. Both the error and
 * missing states use it, with onAction wired to Retry or to onBack.
 */
@Composable
private fun BoxScope.CategoryMessage(title: String, message: String, actionText: String, onAction: () -> Unit) {
    Column(
        Modifier.align(Alignment.Center).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = TextMain, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(message, color = TextMuted, fontSize = 13.sp)
        Spacer(Modifier.height(14.dp))
        Button(onClick = onAction, colors = ButtonDefaults.buttonColors(containerColor = Purple)) { Text(actionText) }
    }
}

/**
 * Filters the category's channels by the search text, then lays them out or shows an empty state.
 */
@Composable
private fun CategoryGrid(category: Category, searchQuery: String, onPlay: (String) -> Unit) {
    // Recomputed only when the channel list or the query changes. Duplicates by id are dropped
    // first, keeping the first occurrence, because the grid keys items by id and LazyVerticalGrid
    // rejects duplicate keys.
    val channels = remember(category.channels, searchQuery) {
        // Splitting on whitespace and dropping blanks turns "  bbc  news " into [bbc, news]. A
        // blank query yields no terms, and all() on an empty list is true, so every channel is
        // kept.
        val terms = searchQuery.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        // A channel matches when its name contains every search term.
        category.channels
            .distinctBy { it.id }
            .filter { channel -> terms.all { term -> channel.name.contains(term, ignoreCase = true) } }
    }

    // The list is empty either because the category has no channels or because nothing matched.
    // Whether the query is blank decides which message appears.
    if (channels.isEmpty()) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Icon(Icons.Outlined.SearchOff, contentDescription = null, modifier = Modifier.size(44.dp), tint = TextMuted)
            Spacer(Modifier.height(12.dp))
            Text(
                text = if (searchQuery.isBlank()) "No channels available" else "No channels found",
                color = TextMain,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            if (searchQuery.isNotBlank()) {
                Spacer(Modifier.height(5.dp))
                Text("Try a different channel name", color = TextMuted, fontSize = 13.sp)
            }
        }
    } else {
        // Adaptive(150.dp) fits as many columns as keep each at least 150dp wide. On a 360dp
        // screen, 328dp remains after the side padding, so (328 + 12) / (150 + 12) gives 2
        // columns, each (328 - 12) / 2 = 158dp wide.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(150.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Stable id keys let cards keep their identity and position as the filter adds or
            // removes items.
            items(channels, key = { it.id }) { channel ->
                CategoryChannelCard(channel, onPlay)
            }
        }
    }
}

/**
 * The whole card, including the name below the tile, is one click target that passes the channel
 * id to onPlay.
 */
@Composable
private fun CategoryChannelCard(channel: Channel, onPlay: (String) -> Unit) {
    Column(
        Modifier.fillMaxWidth().clickable { onPlay(channel.id) },
    ) {
        // The logo tile has a fixed 1.62 width-to-height ratio, so a 158dp card gets a tile about
        // 97.5dp high. The live badge and play button are overlaid on it with align.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1.62f)
                .clip(RoundedCornerShape(14.dp))
                .background(Card2),
            contentAlignment = Alignment.Center,
        ) {
            if (channel.logoUrl.isNotBlank()) {
                AsyncImage(
                    model = channel.logoUrl,
                    contentDescription = channel.name,
                    modifier = Modifier.fillMaxSize().padding(10.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                // Without a logo, the first two letters of the name are shown uppercased. A
                // one-letter name shows that letter, and an empty name shows nothing.
                Text(
                    channel.name.take(2).uppercase(),
                    color = Purple,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            if (channel.isLive) {
                // Padding before clip insets the badge 6dp from the tile's corner. The padding
                // after background pads the text inside the purple pill.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Purple)
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                ) {
                    Text("● LIVE", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
            // RoundedCornerShape(50) rounds each corner by 50 percent of the size, turning the
            // 30dp square into a circle.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(7.dp)
                    .size(30.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Purple),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.PlayArrow, contentDescription = "Play ${channel.name}", modifier = Modifier.size(20.dp), tint = Color.White)
            }
        }
        Spacer(Modifier.height(7.dp))
        // Names take up to two lines, then end in an ellipsis. Each grid row is as tall as its
        // tallest card.
        Text(
            text = channel.name,
            color = TextMain,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            lineHeight = 17.sp,
        )
    }
}
