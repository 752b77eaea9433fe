/*
 * Draws the home screen body inside the padding it is given, choosing what to show from the
 * current feedState value. All state arrives as Compose state holders owned by the caller. Reading
 * feedState, favorites and searchQuery during composition makes the body recompose when they
 * change, and the only write back is the error retry bumping reloadKey. In the Ready state a
 * non-blank search query takes precedence over the row list, and the off-air message is the
 * fallback when no Row.Cat row exists.
 */
package com.tordara.tv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.tordara.tv.ui.theme.Purple

internal class HomeScreenBody(
    private val keyboard: SoftwareKeyboardController?, private val onPlay: (String) -> Unit,
    private val listState: LazyListState,
    private val searchOpen: MutableState<Boolean>, private val onOpenMatches: () -> Unit,
    private val onOpenMatch: (String) -> Unit, private val onOpenCategory: (String) -> Unit,
    private val feedState: MutableState<FeedState>, private val reloadKey: MutableIntState, private val favorites: State<Set<String>>, private val searchQuery: MutableState<String>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(pad: PaddingValues) {
        // Applying pad on the outer Box keeps every branch, including the centred spinner, inside
        // the caller's padding.
        Box(Modifier.fillMaxSize().padding(pad)) {
            // The Error retry increments reloadKey rather than setting a flag, so every press
            // produces a new value.
            when (val s = feedState.value) {
                is FeedState.Loading -> CircularProgressIndicator(
                    modifier = Modifier.align(
                        Alignment.Center
                    ), color = Purple
                )

                is FeedState.Error -> ErrorBox(s.msg) { reloadKey.intValue++ }
                is FeedState.Ready -> {
                    // Rows are rebuilt from the ready feed and current favourites on each
                    // recomposition of this branch, not remembered.
                    val rows = buildRows(s, favorites.value)
                    // For the OffAir text, a blank message with live true gives "No channels
                    // available right now", and with live false gives "Currently off air".
                    when {
                        // isNotBlank means a query of only spaces still shows the row list; on a
                        // search hit the keyboard is hidden first, then onPlay runs.
                        searchQuery.value.isNotBlank() -> SearchResults(
                            s.feed.categories,
                            searchQuery.value,
                            onPlay = {
                                keyboard?.hide(); onPlay(it)
                            })

                        // Rows of other kinds alone do not count, so a feed without any Row.Cat
                        // falls through to OffAir.
                        rows.any { it is Row.Cat } -> {
                            // The caller owns listState, so scroll position survives switching to
                            // search results and back while that instance is kept.
                            LazyColumn(
                                state = listState,
                                modifier = Modifier.fillMaxSize(),
                            ) {
                                // The match click forwards it.id to onOpenMatch and the play click
                                // forwards it.id to onPlay.
                                items(rows.size, contentType = ItemContentTypeLookup(DefaultContentType, rows)) { i ->
                                    RowItemContent(
                                        rows,
                                        searchOpen,
                                        onOpenMatches,
                                        { onOpenMatch(it.id) },
                                        { onPlay(it.id) },
                                        onOpenCategory,
                                    )(this, i)
                                }
                                item {
                                    Spacer(Modifier.height(24.dp))
                                }
                            }
                        }

                        else -> OffAir(
                            s.feed.message.ifBlank { if (!s.feed.live) "Currently off air" else "No channels available right now" },
                        )
                    }
                }
            }
        }
    }
}
