package com.tordara.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.tordara.tv.data.Channel

/**
 * ChannelRowItem — item content for a channel row: takes the channel at
 * the given index and renders it with ChannelCard, forwarding `onPlay`.
 */
internal class ChannelRowItem(
    private val items: List<Channel>,
    private val onPlay: (Channel) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The scope is unused: the card depends only on the indexed channel and onPlay. An
        // out-of-range index throws.
        ChannelCard(channel = items[index], onPlay = onPlay)
    }
}
