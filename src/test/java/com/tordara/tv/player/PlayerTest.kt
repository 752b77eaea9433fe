/*
 * Robolectric tests that drive the player screen through the main activity against the StandIn
 * server, then check what StandIn logged, which intents were started, the stored preferences and
 * the ExoPlayer's state. The top-level helpers are shared with RecordingTest in this package.
 * until polls while moving the main looper's clock. open taps a Home card. bindPlayback registers
 * a created PlaybackService's binder so the player's bindService connects. tap first brings back
 * hidden controls. Each test starts with AdState's shown flag cleared and the service bound, and
 * destroys the service afterwards; the player getter works only once the service holds a session.
 */
package com.tordara.tv.player

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import com.tordara.tv.SettingsStore
import com.tordara.tv.StandInTest
import com.tordara.tv.TALL
import com.tordara.tv.mainActivityRule
import com.tordara.tv.stubs.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import java.time.Duration

/** Waits for [cond] with the main looper's clock moving, as the player's service connection needs. */
internal fun ComposeTestRule.until(cond: () -> Boolean) = waitUntil(20_000) {
    // Each poll moves the looper clock 10 ms and sleeps 5 ms of real time, so 2 s of looper time
    // takes about 200 polls; the 20 000 ms limit counts real time, not looper time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(5); cond()
}

/**
 * Keeps only requests whose method and path both match exactly, so the result's size counts
 * repeated calls.
 */
internal fun logged(method: String, path: String) = StandIn.requests().filter { it.method == method && it.path == path }

/** Taps the channel's card on Home. */
internal fun ComposeTestRule.open(name: String) {
    // Waits until the card is composed and clickable, because Home fills in after the feed loads.
    until { onAllNodes(hasText(name) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    // onFirst allows the same name to match more than one clickable node.
    onAllNodes(hasText(name) and hasClickAction()).onFirst().performClick()
}

/** Robolectric binds no service: hands PlaybackService's binder to the player's bindService. */
internal fun bindPlayback(): ServiceController<PlaybackService> {
    val app = RuntimeEnvironment.getApplication()
    // create() runs onCreate before onBind is called below.
    val service = Robolectric.buildService(PlaybackService::class.java).create()
    val cn = ComponentName(app, PlaybackService::class.java)
    // The SERVICE_INTERFACE action asks the service for its session binder, and the shadow hands
    // that binder to any bindService call for this component.
    shadowOf(app).setComponentNameAndServiceForBindService(
        cn, service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(cn)),
    )
    // The controller is returned so the caller can destroy the service after the test.
    return service
}

/** Taps the control; they hide while playing, and a tap on the picture brings them back. */
internal fun ComposeTestRule.tap(control: String) {
    // Only when no node carries the description, a click on the root shows the controls again; a
    // visible control is tapped directly.
    if (onAllNodes(hasContentDescription(control)).fetchSemanticsNodes().isEmpty()) onRoot().performClick()
    onAllNodes(hasContentDescription(control) and hasClickAction()).onFirst().performClick()
}

/**
 * Each test walks one feature path in order, because later steps rely on state left by earlier
 * ones, such as AdState being marked shown.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class PlayerTest : StandInTest() {
    @get:Rule val rule = mainActivityRule()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<PlaybackService>
    /**
     * first() throws while the service has no session, so waits check sessions.isNotEmpty() before
     * reading the player.
     */
    private val player get() = service.get().sessions.first().player as ExoPlayer

    /** A new app run, as far as AdState knows. */
    private fun newRun() = AdState::class.java.getDeclaredField("shown").apply { isAccessible = true }.setBoolean(null, false)

    /**
     * The static field is cleared via reflection, so each test begins with an ad due, as on a
     * fresh launch.
     */
    @Before fun newRunAndBindPlayback() { newRun(); service = bindPlayback() }

    /**
     * Destroying the service lets the next test bind a new one.
     */
    @After fun unbind() { service.destroy() }

    private fun until(cond: () -> Boolean) = rule.until(cond)
    private fun shows(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun open(name: String) = rule.open(name)
    /**
     * ExoPlayer names its playback thread this way, so a live count of these threads tracks how
     * many players are not yet released.
     */
    private fun playbackThreads() = Thread.getAllStackTraces().keys.count { it.name == "ExoPlayer:Playback" && it.isAlive }
    private fun back() = rule.tap("Back")
    /**
     * The first GET of this path shows that the channel itself, not the ad, has started loading.
     */
    private val master = "/hls/live/master.m3u8"

    @Test fun playerJob() {
        open("News Night")
        // An offline channel shows the error screen after exactly one play request.
        until { shows("Can't play this channel") }
        assertTrue(shows("This channel is offline"))
        assertEquals(1, logged("GET", "/api/stream/channel/news-night/play").size)
        back()

        open("Sports One HD")
        // Waiting for 5s and then 3s checks that the ad countdown moves.
        until { shows("Skip in 5s") }
        until { shows("Skip in 3s") }
        // Learn more logs a click POST for the ad and opens an ACTION_VIEW intent.
        rule.onNodeWithText("Learn more").performClick()
        until { logged("POST", "/api/stream/ad/ad-1/click").isNotEmpty() }
        // nextStartedActivity takes the intent out of Robolectric's queue, so the Share check
        // later reads its own chooser.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        // Skip becomes clickable only when the countdown ends.
        until { rule.onAllNodes(hasText("Skip") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // The count is taken while both the ad's and the channel's players may exist, so a lower
        // count afterwards means one was released.
        val withAd = playbackThreads()
        rule.onAllNodes(hasText("Skip") and hasClickAction()).onFirst().performClick()
        // The skipped ad's player is released: its playback thread ends.
        until { playbackThreads() < withAd }

        until { logged("GET", master).isNotEmpty() }
        val h = logged("GET", master).first().headers
        // The channel's playlist request carries StandIn's origin with a trailing slash as
        // referer, plus the x-client header.
        assertEquals("${StandIn.origin}/" to "tordara-tv", h["referer"] to h["x-client"])

        rule.tap("Favorite")
        val prefs = app.getSharedPreferences("tordara_tv", Context.MODE_PRIVATE)
        // The first tap stores the channel id in the favorites set; the second leaves an empty set
        // rather than removing the key.
        assertEquals(setOf("sports-one-hd"), prefs.getStringSet("favorites", null))
        rule.tap("Favorite")
        assertEquals(emptySet<String>(), prefs.getStringSet("favorites", null))

        rule.tap("Fullscreen")
        // Fullscreen asks for sensor landscape; the wait covers the request being applied
        // asynchronously.
        until { rule.activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }

        rule.tap("Share")
        val sheet = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, sheet.action)
        // The share text sits inside the chooser's EXTRA_INTENT, not on the chooser itself.
        val text = sheet.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("utm_campaign=channel-sports-one-hd"))

        until { logged("POST", "/api/stream/heartbeat").isNotEmpty() }
        val beat = logged("POST", "/api/stream/heartbeat").first().body
        // The heartbeat body is JSON naming the device and the playing channel.
        assertTrue(beat, beat.contains("\"device_id\"") && beat.contains("\"channel_id\":\"sports-one-hd\""))

        // Same run: the channel opens again with no second ad.
        back()
        // The log is cleared so the check below sees only requests from the second open.
        StandIn.clearLog()
        open("Sports One HD")
        until { logged("GET", master).isNotEmpty() }
        // No ad/next request means the shown flag from the first open still holds in this run.
        assertTrue(logged("GET", "/api/stream/ad/next").isEmpty())
    }

    /**
     * Covers three ways an ad gives way to the channel, restoring StandIn after each override.
     */
    @Test fun adGating() {
        // No ad to be had: the channel plays at once and the ad stays due.
        StandIn.override("/api/stream/ad/next", 500)
        open("Sports One HD")
        until { logged("GET", master).isNotEmpty() }
        // When the ad cannot be fetched, the flag stays unset and an ad remains due.
        assertTrue(AdState.shouldShow())
        back()
        StandIn.reset()
        // An ad that fails to play gives way to the channel and counts as shown.
        StandIn.override("/hls/ad.m3u8", 200, "not a playlist")
        open("Sports One HD")
        until { logged("GET", master).isNotEmpty() }
        // Exactly one ad fetch, then the ad playlist request, shows that the channel started only
        // after the ad failed.
        assertEquals(1, logged("GET", "/api/stream/ad/next").size)
        assertTrue(logged("GET", "/hls/ad.m3u8").isNotEmpty())
        assertFalse(AdState.shouldShow())
        back()
        StandIn.reset()
        // An ad left to play to its end gives way too.
        newRun()
        open("Sports One HD")
        until { shows("Skip in 5s") }
        // Waiting for the countdown first shows the ad played; the later master request shows it
        // ended and the channel took over.
        until { logged("GET", master).isNotEmpty() }
        assertFalse(AdState.shouldShow())
    }

    /**
     * Ads are marked shown up front so each open goes straight to the channel.
     */
    @Test fun mediaItemReachesThePlayerWithTypeDrmAndHeightCap() {
        AdState.markShown()
        val lic = "${StandIn.origin}/licence"
        // Each call overrides the play response with the given type, DRM scheme and licence URL,
        // opens the channel and returns the item the player holds.
        fun play(type: String, drm: String, licence: String, cap: Int): MediaItem {
            SettingsStore.setMaxHeight(cap)
            val url = "${StandIn.origin}/s/$type/$drm"
            StandIn.override("/api/stream/channel/sports-one-hd/play", 200, """{"success":true,"channel":{"id":"sports-one-hd",
                "name":"S","streamType":"$type","streamUrl":"$url","drm":{"type":"$drm","licenseUrl":"$licence"}}}""")
            open("Sports One HD")
            // Matching the request metadata's uri waits out the item left from the previous call.
            until { service.get().sessions.isNotEmpty() && player.currentMediaItem?.requestMetadata?.mediaUri?.toString() == url }
            back()
            val item = player.currentMediaItem!!
            assertEquals(url, item.localConfiguration!!.uri.toString())
            // A cap of 0 means no limit: cap 480 expects 480, while cap 0 expects Int.MAX_VALUE.
            assertEquals(if (cap > 0) cap else Int.MAX_VALUE, player.trackSelectionParameters.maxVideoHeight)
            return item
        }
        play("hls", "none", lic, 480).localConfiguration!!.let {
            assertEquals("application/x-mpegURL", it.mimeType)
            assertNull(it.drmConfiguration)
        }
        play("dash", "widevine", lic, 0).localConfiguration!!.let {
            assertEquals("application/dash+xml", it.mimeType)
            assertEquals(C.WIDEVINE_UUID to lic, it.drmConfiguration!!.scheme to it.drmConfiguration!!.licenseUri.toString())
        }
        // Clearkey with an empty licence URL yields no DRM configuration.
        play("mp4", "clearkey", "", 720).localConfiguration!!.let {
            assertEquals("video/mp4", it.mimeType)
            assertNull(it.drmConfiguration)
        }
        // An unknown stream type leaves the mime type unset, so the player has to infer the
        // format.
        assertNull(play("rtmp", "playready", lic, 720).localConfiguration!!.mimeType)

        // An item from another process arrives without its uri: the service takes it from the request metadata.
        val other = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        until { other.isDone }
        val uri = Uri.parse("${StandIn.origin}/s/remote")
        // The item carries only request metadata with no local uri, so the player can only get its
        // uri by resolving it in the service.
        other.get().setMediaItem(MediaItem.Builder().setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(uri).build()).build())
        until { player.currentMediaItem?.localConfiguration?.uri == uri }
        // Releasing the controller frees its connection before the service is destroyed.
        other.get().release()
    }
}
