package com.tordara.tv.ui

/**
 * Always returns null, so every match shares one content type.
 */
internal object LiveMatchNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
