/*
 * Robolectric tests for the Home screen, plus compose-rule helpers that CategoryTest and
 * LiveMatchesTest also use. await idles the main looper before checking its condition, tap matches
 * text or content description, and back goes through the activity's back dispatcher. The tests
 * cover the rows, search, reload and playback in the app, the pure row-ordering rules of buildRows
 * with feed bodies fed through StandIn, and each drawer entry.
 */
package com.tordara.tv.ui

import androidx.compose.ui.semantics.SemanticsProperties.VerticalScrollAxisRange
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.tordara.tv.FavoritesStore
import com.tordara.tv.StandInTest
import com.tordara.tv.TALL
import com.tordara.tv.data.Category
import com.tordara.tv.data.Channel
import com.tordara.tv.data.FeedResponse
import com.tordara.tv.data.LiveMatch
import com.tordara.tv.data.Promo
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
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import android.os.Looper.getMainLooper

/**
 * True when any node has exactly this text; fetching nodes does not assert, so absence is not an
 * error.
 */
internal fun ComposeTestRule.has(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
/** Runs posted work too: a click inside a scrolling list reaches its handler only then. */
internal fun ComposeTestRule.await(cond: () -> Boolean) = waitUntil(15_000) { shadowOf(getMainLooper()).idle(); cond() }
internal fun ComposeTestRule.await(text: String) = await { has(text) }
/**
 * onNode needs exactly one match, so this fails if the text labels two clickable nodes.
 */
internal fun ComposeTestRule.tap(text: String) = onNode(hasClickAction() and (hasText(text) or hasContentDescription(text))).performClick()
/**
 * Replaces the whole field, so each call is a fresh query rather than an append.
 */
internal fun ComposeTestRule.type(text: String) = onNode(hasSetTextAction()).performTextReplacement(text)
/** The i-th "See all": 0 is live matches, then News, Sports, Movies in feed order. */
internal fun ComposeTestRule.seeAll(i: Int) = onAllNodes(hasText("See all"))[i].performClick()
/** A test ends on loaded content: a spinner left running keeps the next test's Compose from getting idle. */
internal fun ComposeTestRule.awaitPlay(id: String) =
    await { StandIn.requests().any { it.method == "GET" && it.path == "/api/stream/channel/$id/play" } }
/**
 * Pressed on the UI thread, as the dispatcher requires.
 */
internal fun AndroidComposeTestRule<*, *>.back() = runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }

@RunWith(RobolectricTestRunner::class)
class HomeTest : StandInTest() {
    @get:Rule val rule = mainActivityRule()

    /**
     * The override lasts until StandIn is reset, so later loads in the same test see it too.
     */
    private fun refreshWith(body: String, expect: String) {
        StandIn.override("/api/stream/feed", 200, body)
        rule.tap("Refresh")
        rule.await(expect)
    }

    @Test @Config(qualifiers = TALL)
    fun homeShowsRowsSearchesReloadsAndPlays() = with(rule) {
        await("⚽ Sports")
        onNodeWithText("Starts in", substring = true).assertExists()
        listOf("⚡ Live matches", "📰 News", "🎬 Movies", "World News HD", "Movie Max HD").forEach { assertTrue(it, has(it)) }
        // Scrolling the Sports row to index 9 composes Arena Sports, and Sports News is then not
        // composed.
        onNode(hasScrollToIndexAction() and hasAnyChild(hasText("Sports Two"))).performScrollToIndex(9)
        await("Arena Sports")
        assertFalse(has("Sports News"))

        tap("Search")
        type("hd")
        // "hd" matches six channels across the feed.
        await("6 channels found")
        assertTrue(has("World News HD") && has("Movie Max HD") && !has("Sports Two"))
        tap("Close search")
        await("Sports Two")
        assertFalse(has("6 channels found"))

        // A failing feed shows Retry, which reloads once StandIn is reset.
        StandIn.override("/api/stream/feed", 500)
        tap("Refresh")
        await("Retry")
        StandIn.reset()
        tap("Retry")
        await("Sports Two")

        tap("Sports Two")
        awaitPlay("sports-two")
        back()
        await("Sports Two")
    }

    /**
     * buildRows is checked directly before the screen is driven through refreshWith.
     */
    @Test fun homeRules() {
        val fav = Channel("f", "Fav")
        val star = Channel("s", "Star", featured = true)
        val news = Category("n", "News", channels = listOf(fav, Channel("o", "Other")))
        val sport = Category("s", "Sport", channels = listOf(star, fav))
        val top = Promo("t")
        val bottom = Promo("b", placement = "bottom")
        val m = LiveMatch("m")
        val feed = FeedResponse(
            live = false, message = "Hi", promos = listOf(bottom, top), liveMatches = listOf(m),
            categories = listOf(news, Category("e", "Empty"), sport),
        )
        // Expected order: banner for the message, a notice when not live, top promos, live
        // matches, favorites, the featured channel with its category name, non-empty categories,
        // then bottom promos. Ids missing from the feed ("gone") are dropped, Fav appears once
        // though it is in two categories, and "Empty" gets no row.
        assertEquals(
            listOf(
                Row.Banner("Hi"), Row.RotationNotice, Row.PromoBlock(top), Row.LiveMatches(listOf(m)), Row.Favs(listOf(fav)),
                Row.Featured(star, "Sport"), Row.Cat(news), Row.Cat(sport), Row.PromoBlock(bottom),
            ),
            buildRows(FeedState.Ready(feed), setOf("f", "gone")),
        )
        // A feed holding only a category yields just that category's row.
        assertEquals(listOf(Row.Cat(news)), buildRows(FeedState.Ready(FeedResponse(categories = listOf(news))), emptySet()))
        // Not being live adds no notice when there is no content, and a favorite id with no
        // channel adds nothing.
        assertEquals(emptyList<Row>(), buildRows(FeedState.Ready(FeedResponse(live = false)), setOf("f")))
        assertEquals(emptyList<Row>(), buildRows(FeedState.Error("x"), setOf("f")))

        rule.await("Cup final this weekend")
        val dup = """{"id":"x","name":"Alpha HD"}"""
        // Channel x appears in two categories, yet the search below reports one result, so
        // duplicates are counted once and "Alpha" without HD is left out.
        refreshWith("""{"categories":[{"id":"a","name":"A","channels":[$dup,{"id":"y","name":"Alpha"}]},{"id":"b","name":"B","channels":[$dup]}]}""", "Alpha HD")
        rule.tap("Search")
        rule.type("  hd   ALPHA ")
        rule.await("1 channel found")
        rule.tap("Close search")
        // An empty message while off air falls back to the default off-air text.
        refreshWith("""{"live":false,"message":"","categories":[]}""", "Currently off air")
        refreshWith("""{"message":"Back at nine","categories":[]}""", "Back at nine")
        refreshWith("""{"categories":[{"id":"e","name":"Empty","channels":[]}]}""", "No channels available right now")
    }

    /**
     * The drawer test scrolls the vertical list and then checks which rows each drawer item brings
     * into view.
     */
    @Test fun drawer() = with(rule) {
        // The vertical scroll range tells Home's main list apart from the horizontal rows, which
        // also scroll to index.
        val list = onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(VerticalScrollAxisRange))
        fun drawer(item: String) {
            tap("Open menu")
            onNode(hasClickAction() and hasText(item)).performClick()
        }
        await("Cup final this weekend")
        drawer("Favourites")
        // With no favorites, the entry gives a toast instead of moving.
        await { ShadowToast.getTextOfLatestToast() == "No favorites yet — tap ♥ on a channel" }

        // The store is changed on the UI thread so the screen recomposes with a favorites row.
        runOnUiThread { FavoritesStore.toggle("movie-vault") }
        list.performScrollToIndex(7)
        await("Movie nights")
        // At index 7 neither the favorites row nor the top promo is composed.
        assertFalse(has("★ Favorites") || has("Cup final this weekend"))
        drawer("Favourites")
        // The entry scrolls the list to the favorites row, so the top promo leaves view.
        await { has("★ Favorites") && !has("Cup final this weekend") }
        drawer("TORDARA TV")
        await("Cup final this weekend")

        for (item in listOf("Live matches", "Settings", "About")) {
            drawer(item)
            // The item's title shows and the drawer label is gone, so the drawer closed and the
            // screen opened.
            await { has(item) && !has("Favourites") }
            back()
            await("Cup final this weekend")
        }
    }
}
