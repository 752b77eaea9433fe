/*
 * Robolectric tests for the live match list and detail screens, plus compose-rule helpers for
 * waiting, tapping and reading started intents. LiveMatchesTest walks the app from Home and the
 * drawer through sharing, a failed reload, an upcoming and a live match, and playing a server.
 * MatchRulesTest composes single screens with createComposeRule, driving them with mutable state
 * and StandIn overrides to check the detail notes, source filtering, share text and time
 * formatting under a fixed time zone.
 */
package com.tordara.tv.ui

import android.content.Intent
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.tordara.tv.StandInTest
import com.tordara.tv.TALL
import com.tordara.tv.data.LiveMatch
import com.tordara.tv.mainActivityRule
import com.tordara.tv.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.TimeZone

/**
 * Fails after 15 000 ms if no node matches.
 */
internal fun ComposeTestRule.awaitNode(m: SemanticsMatcher) =
    waitUntil(15_000) { onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.tapWhenShown(text: String) {
    // Clicks the first match, since the same text can show in several nodes.
    awaitNode(hasText(text)); onAllNodes(hasText(text)).onFirst().performClick()
}

/**
 * The text is the assertion message, so a failure names what was unexpectedly found.
 */
internal fun ComposeTestRule.assertNoText(text: String, substring: Boolean = false) =
    assertTrue(text, onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty())

/** The next activity the app started: the intent it shares through the chooser, or itself. */
internal fun nextStartedIntent(): Intent {
    val i = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    // A chooser wraps the shared intent in EXTRA_INTENT; any other started intent has no such
    // extra and is returned as is.
    return i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: i
}

/**
 * Collects every play request in order, whatever the channel.
 */
private fun played() = StandIn.requests().map { it.path }.filter { it.endsWith("/play") }

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class LiveMatchesTest : StandInTest() {
    @get:Rule val rule = mainActivityRule()

    @Test fun listOpensFromHomeAndDrawerAndOnlyLiveMatchSourcesPlay() {
        rule.awaitNode(hasText("⚡ Live matches"))
        // The first "See all" is the live matches row.
        rule.onAllNodes(hasText("See all")).onFirst().performClick()
        rule.awaitNode(hasText("Tap for details ›"))
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.tapWhenShown("Live matches")
        rule.awaitNode(hasText("Bulls vs Hawks"))

        rule.onNodeWithContentDescription("Share").performClick()
        // Share names the first match in the list, with its subtitle.
        assertTrue(nextStartedIntent().getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Watch Lions vs Tigers - 3rd Match live"))

        // The override makes the reload fail until StandIn is reset before Retry.
        StandIn.override("/api/stream/matches", 500, "down")
        rule.onNodeWithContentDescription("Reload").performClick()
        rule.awaitNode(hasText("Retry"))
        StandIn.reset()
        rule.tapWhenShown("Retry")

        rule.tapWhenShown("Eagles vs Sharks")
        rule.awaitNode(hasText("Harbour Park"))
        listOf("4th Match", "Starts soon", "Servers become playable when the match goes live.").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText(" – ", substring = true).assertExists()
        // Only the start of the countdown is matched, so the seconds ticking on do not break the
        // check.
        rule.onNodeWithText("Starts in 01:5", substring = true).assertExists()
        // A disabled server ignores the click, and the detail screen stays open.
        rule.onNodeWithText("Server 1").assertIsNotEnabled().performClick()
        rule.onNodeWithText("Harbour Park").assertExists()

        rule.onNodeWithContentDescription("Back").performClick()
        rule.tapWhenShown("Lions vs Tigers")
        rule.awaitNode(hasText("City Stadium"))
        listOf("3rd Match - Live Cricket", "Lions 145/3 (18.2 ov)").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Feeds are checked", substring = true).assertExists()
        // A live match shows no countdown.
        rule.assertNoText("Starts in", substring = true)
        rule.assertNoText("Server 3")
        // The player opens on the channel; an off-air answer keeps playback out of this test.
        StandIn.override("/api/stream/channel/cricket-live-hd/play", 200, """{"success":false,"message":"Off air here"}""")
        rule.tapWhenShown("Server 2")
        rule.awaitNode(hasText("Off air here"))
        // Only the tapped server's channel was requested to play.
        assertEquals(listOf("/api/stream/channel/cricket-live-hd/play"), played())
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class MatchRulesTest : StandInTest() {
    @get:Rule val rule = createComposeRule()

    /**
     * Each row pairs phase and status with the note expected. "result" with "live" still gives the
     * finished-match note, so the phase decides before the status.
     */
    @Test fun detailNoteGoesByPhaseBeforeStatusAndOfflineSourcesAreLeftOut() {
        val id = mutableStateOf("")
        // Changing id recomposes the screen, which loads the match for the new id from StandIn.
        rule.setContent { MatchDetailScreen(id.value, {}, {}) }
        for ((phaseStatus, note) in listOf(
            "result" to "live" to "This match is over.",
            "stumps" to "live" to "Play has finished for the day.",
            "play" to "live" to "Feeds are checked automatically.",
            "play" to "upcoming" to "Servers become playable when the match goes live.",
        )) {
            val (phase, status) = phaseStatus
            StandIn.override("/api/stream/matches/$phase-$status", 200, """{"success":true,"match":{"title":"$phase $status",
                "phase":"$phase","status":"$status","sources":[{"label":"Off","health":"offline"},{"label":"On","health":"online"},{"label":"New"}]}}""")
            id.value = "$phase-$status"
            rule.awaitNode(hasText("$phase $status"))
            rule.onNodeWithText(note, substring = true).assertExists()
        }
        rule.onNodeWithText("On").assertExists()
        rule.onNodeWithText("New").assertExists()
        // A source marked offline is hidden, while one with no health is listed.
        rule.assertNoText("Off")
    }

    @Test fun shareNamesTheFirstMatchOnceAndTimesReadLocally() {
        val state = mutableStateOf<MatchListState>(MatchListState.Ready(emptyList()))
        // MatchesTopBarActions returns a RowScope content lambda, which is invoked inside a Row.
        rule.setContent { Row { MatchesTopBarActions(state, LocalContext.current, mutableIntStateOf(0))(this) } }
        rule.onNodeWithContentDescription("Reload").assertExists()
        // With no matches there is nothing to share, so only Reload shows.
        rule.onNodeWithContentDescription("Share").assertDoesNotExist()
        // A trailing live-cricket phrase is cut from the subtitle in any case, leaving "Final". A
        // subtitle that is only that phrase, or that repeats the title, adds nothing to the name.
        for ((subtitle, name) in listOf(
            "Final -LIVE Cricket" to "Lions vs Tigers - Final",
            "Live Cricket" to "Lions vs Tigers - Live Cricket",
            " - live cricket" to "Lions vs Tigers",
            "lions VS tigers" to "Lions vs Tigers",
        )) {
            state.value = MatchListState.Ready(listOf(LiveMatch(title = "Lions vs Tigers", subtitle = subtitle), LiveMatch(title = "B")))
            rule.onNodeWithContentDescription("Share").performClick()
            // Only the first line is compared, and only the first match's name appears.
            assertEquals("Watch $name live on TORDARA TV.", nextStartedIntent().getStringExtra(Intent.EXTRA_TEXT)!!.lines()[0])
        }
        state.value = MatchListState.Error("x")
        rule.onNodeWithContentDescription("Share").assertDoesNotExist()

        val zone = TimeZone.getDefault()
        // A fixed +05:30 zone makes the local times exact, and the finally block restores the
        // default for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        try {
            fun time(start: String, end: String = "") = matchTimeText(LiveMatch(startAt = start, endAt = end))
            // 14:00Z plus 5:30 gives 19:30; fractional seconds still parse. An end on the same
            // local day shows only its time.
            assertEquals("Thu 17 Dec, 19:30 – 23:30", time("2026-12-17T14:00:00.250Z", "2026-12-17T18:00:00Z"))
            // An end on the next local day shows its own day; its explicit +05:30 offset is read
            // as given.
            assertEquals("Thu 17 Dec, 23:30 – Fri 18 Dec, 01:00", time("2026-12-17T18:00:00Z", "2026-12-18T01:00:00+05:30"))
            // An end that does not parse is dropped, leaving the start alone.
            assertEquals("Thu 17 Dec, 19:30", time("2026-12-17T14:00:00Z", "soon"))
            assertEquals("Time to be announced", time("", "2026-12-17T18:00:00Z"))
            // An empty or non-ISO start gives the fallback text whatever the end.
            assertEquals("Time to be announced", time("17 Dec 2026"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
