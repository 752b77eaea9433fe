/*
 * Maps a list index to contentType of items[index], giving an index-based content-type lookup.
 */
package com.tordara.tv.ui

internal class LiveMatchContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
