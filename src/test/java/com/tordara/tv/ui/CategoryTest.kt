/*
 * Robolectric UI tests for the category screen opened from Home's second "See all" (News), using
 * the helpers defined in HomeTest.kt in this package. One test covers the listing, live badges,
 * search filtering, the empty result and playing a channel. The other covers a category missing
 * from the feed and a failing feed reload with retry, overriding and resetting StandIn between
 * steps.
 */
package com.tordara.tv.ui

import androidx.compose.ui.test.hasText
import com.tordara.tv.StandInTest
import com.tordara.tv.TALL
import com.tordara.tv.mainActivityRule
import com.tordara.tv.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class CategoryTest : StandInTest() {
    @get:Rule val rule = mainActivityRule()

    /**
     * Counts every node with the exact text, so repeated badges are tallied.
     */
    private fun count(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    private fun openNews() = with(rule) {
        await("📰 News")
        seeAll(1)
    }

    @Test fun categoryShowsSearchesAndPlays() = with(rule) {
        openNews()
        await("News Night")
        assertFalse(has("📰 News"))
        assertTrue(has("News 24") && has("World News HD") && has("WO"))
        assertEquals(2, count("● LIVE"))
        assertEquals(1, count("NE"))

        tap("Search")
        // Padding and mixed case still match World News HD only, so each word has to occur and
        // case is ignored.
        type(" hd  NEWS ")
        await { !has("News 24") }
        assertTrue(has("World News HD") && !has("News Night"))
        // One word that matches nothing empties the results.
        type("news zzz")
        await("No channels found")
        back()
        await { has("News 24") && has("News Night") && has("World News HD") }
        assertTrue(has("News") && !has("⚡ Live matches"))

        tap("News 24")
        awaitPlay("news-24")
        back()
        await("News Night")
    }

    @Test fun missingAndFailingCategory() = with(rule) {
        await("📰 News")
        // With the feed now empty, the category opened from the row still on screen cannot be
        // found.
        StandIn.override("/api/stream/feed", 200, """{"categories":[]}""")
        seeAll(1)
        await("Category unavailable")
        tap("Go back")
        await("No channels available right now")

        StandIn.reset()
        tap("Refresh")
        openNews()
        await("News Night")
        // A 500 on reload shows the error state, and Retry after reset loads the list again.
        StandIn.override("/api/stream/feed", 500)
        tap("Refresh")
        await("Couldn't load channels")
        StandIn.reset()
        tap("Retry")
        await("News Night")
        back()
        await("⚡ Live matches")
    }
}
