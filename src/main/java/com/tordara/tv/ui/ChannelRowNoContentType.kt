package com.tordara.tv.ui

/**
 * ChannelRowNoContentType — stateless Function1 that ignores its argument and
 * always returns null.
 */
internal class ChannelRowNoContentType : Function1<Any?, Any?> {
    /**
     * Returns null for any argument, so every caller gets the same result.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") unused: Any?): Any? = null
}
