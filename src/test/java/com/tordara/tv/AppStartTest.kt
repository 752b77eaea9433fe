/*
 * Starts MainActivity on a tall screen and checks that the feed from StandIn reaches the UI.
 */
package com.tordara.tv

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class AppStartTest : StandInTest() {
    @get:Rule val rule = mainActivityRule()

    @Test fun mainActivityShowsTheStandInFeed() {
        // Waits up to 15 s for the feed to load. onFirst is used because the name may appear in
        // several rows.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Sports One HD")).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText("Sports One HD")).onFirst().assertIsDisplayed()
    }
}
