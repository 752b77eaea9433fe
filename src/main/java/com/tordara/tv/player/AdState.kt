package com.tordara.tv.player

/** A pre-roll is due once per app run: it stops being due once an ad has been shown. */
object AdState {
    @Volatile private var shown = false

    fun shouldShow(): Boolean = !shown

    fun markShown() { shown = true }
}
