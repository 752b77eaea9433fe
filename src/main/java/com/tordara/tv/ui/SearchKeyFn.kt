/*
 * Looks up the key of items[index] through key, giving index-based list keys.
 */
package com.tordara.tv.ui

internal class SearchKeyFn(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
