package com.tordara.tv.ui

import com.tordara.tv.data.Channel

/**
 * ChannelRowContentType — maps a list index to the content type of the
 * channel at that position. The `items` reference is captured in the
 * constructor.
 */
internal class ChannelRowContentType(
    private val channelContentType: (Channel) -> Any?,
    private val items: List<Channel>,
) : Function1<Int, Any?> {
    /**
     * An index outside 0 until items.size throws; the result is whatever channelContentType
     * returns, null included.
     */
    override fun invoke(index: Int): Any? = channelContentType(items[index])
}
