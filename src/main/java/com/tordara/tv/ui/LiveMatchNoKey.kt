package com.tordara.tv.ui

/**
 * Always returns null, so items fall back to position-based keys.
 */
internal object LiveMatchNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
