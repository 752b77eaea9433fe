package com.tordara.tv.ui

/**
 * Always returns null, so search rows get position-based keys.
 */
internal object SearchNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
