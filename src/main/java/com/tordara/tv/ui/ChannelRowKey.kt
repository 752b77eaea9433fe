package com.tordara.tv.ui

import com.tordara.tv.data.Channel

/**
 * ChannelRowKey — maps a list index to the key of the channel at that
 * position. The `items` reference is captured in the constructor.
 */
internal class ChannelRowKey(
    private val key: (Channel) -> Any?,
    private val items: List<Channel>,
) : Function1<Int, Any?> {
    /**
     * An index outside 0 until items.size throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
