package com.tordara.tv.ui

/**
 * Always returns null, so every search row shares one content type.
 */
internal object SearchNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
