/*
 * Requires a Row.Cat row and passes its category id to the callback.
 */
package com.tordara.tv.ui

internal class OpenCategoryAction(private val onOpenCategory: (String) -> Unit, private val row: Row) : () -> Unit {
    override fun invoke() {
        onOpenCategory((row as Row.Cat).category.id)
    }
}
