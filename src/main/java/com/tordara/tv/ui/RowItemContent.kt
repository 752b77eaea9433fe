/*
 * Draws one row of a lazy list by index, choosing the composable from the row's Row subtype.
 * Callbacks from the caller pass straight through to the row composables. There are two
 * exceptions: the rotation notice's dismiss opens search, and category rows get a remembered open
 * action bound to their category.
 */
package com.tordara.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.tordara.tv.data.Channel
import com.tordara.tv.data.LiveMatch
import com.tordara.tv.ui.theme.Teal
import com.tordara.tv.ui.theme.TextMain

internal class RowItemContent(
    private val items: List<Row>,
    private val searchOpen: MutableState<Boolean>,
    private val onOpenMatches: () -> Unit,
    private val onOpenMatch: (LiveMatch) -> Unit,
    private val onPlay: (Channel) -> Unit,
    private val onOpenCategory: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        when (val row = items[i]) {
            is Row.Banner -> {
                BannerCard(row.text)
            }

            is Row.LiveMatches -> {
                LiveMatchesStrip(row.matches, onOpenMatches, onOpenMatch)
            }

            is Row.RotationNotice -> {
                // Remembered per searchOpen state, so recomposition reuses the same action
                // instance instead of allocating a new one.
                val onDismiss = remember(searchOpen) { OpenSearchAction(searchOpen) }
                RotationNoticeCard(onDismiss)
            }

            is Row.PromoBlock -> {
                PromoView(row.promo)
            }

            is Row.Featured -> {
                FeaturedHero(row.channel, row.categoryName, onPlay)
            }

            is Row.Favs -> {
                // Favorites use a fixed title and Teal color, without passing an open-category
                // action or limit.
                ChannelRow(
                    title = "★ Favorites",
                    titleColor = Teal,
                    channels = row.channels,
                    onPlay = onPlay,
                )
            }

            is Row.Cat -> {
                val titlePrefix = row.category.icon
                // A blank icon becomes empty, and trim then drops the leading space: icon "" and
                // name "News" give "News", not " News".
                val cleanPrefix = if (titlePrefix.isBlank()) "" else titlePrefix
                val titleText = "$cleanPrefix ${row.category.name}".trim()
                // Keyed on both callback and row, so a different row or callback yields a new
                // action bound to the right category.
                val onOpen = remember(onOpenCategory, row) { OpenCategoryAction(onOpenCategory, row) }
                ChannelRow(
                    title = titleText,
                    titleColor = TextMain,
                    channels = row.category.channels,
                    onPlay = onPlay,
                    onOpenCategory = onOpen,
                    limit = 10,
                )
            }
        }
    }
}
