/*
 * A content-type function that returns null for every item.
 */
package com.tordara.tv.ui

internal object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
