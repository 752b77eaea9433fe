/*
 * Maps a list index to the content type of the source at that index.
 */
package com.tordara.tv.ui

import com.tordara.tv.data.LiveMatchSource

internal class SourceContentType(
    private val contentType: (LiveMatchSource) -> Any?,
    private val items: List<LiveMatchSource>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
