package com.tordara.tv.player

import androidx.compose.runtime.Composer

/** Re-invokes [playerScreenContent] with the captured arguments when its restart scope recomposes. */
class PlayerScreenContentRecompose(
    val text: String,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val fourthFlag: Boolean,
    val fifthFlag: Boolean,
    val sixthFlag: Boolean,
    val firstAction: () -> Unit,
    val secondAction: () -> Unit,
    val thirdAction: () -> Unit,
    val fourthAction: () -> Unit,
    val fifthAction: () -> Unit,
    val sixthAction: () -> Unit,
    val changed: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {

    /**
     * Runs when the restart scope recomposes; captured arguments are replayed in their original
     * order, and the captured changed and defaults masks go alongside the composer and
     * changedFlags the scope supplies.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        playerScreenContent(
                text,
                firstFlag,
                secondFlag,
                thirdFlag,
                fourthFlag,
                fifthFlag,
                sixthFlag,
                firstAction,
                secondAction,
                thirdAction,
                fourthAction,
                fifthAction,
                sixthAction,
                changed,
                defaults,
                composer, changedFlags
        )
    }
}
