/*
 * Zero-argument callback that opens search by setting the shared flag true.
 */
package com.tordara.tv.ui

import androidx.compose.runtime.MutableState

internal class OpenSearchAction(private val searchOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        searchOpen.value = true
    }
}
