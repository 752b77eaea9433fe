/*
 * Maps a list index to the key computed for the source at that index.
 */
package com.tordara.tv.ui

import com.tordara.tv.data.LiveMatchSource

private class SourceKey(
    private val key: (LiveMatchSource) -> Any?,
    private val items: List<LiveMatchSource>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
