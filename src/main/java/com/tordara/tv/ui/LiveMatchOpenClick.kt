/*
 * Click handler that calls onOpenMatch with the stored match's id when invoked.
 */
package com.tordara.tv.ui

import com.tordara.tv.data.LiveMatch

internal class LiveMatchOpenClick(
    private val onOpenMatch: (String) -> Unit,
    private val match: LiveMatch
) : () -> Unit {
    override fun invoke() {
        onOpenMatch(match.id)
    }
}
