/*
 * Runs MainActivity under Robolectric against the StandIn server. These tests check that settings
 * survive a new SettingsStore.init, that About rows start the expected intents, and that
 * force-update answers block, offer or hide the prompt. AppServicesTest works without the UI: it
 * checks the install payload and its location fallbacks, how push messages become notifications,
 * and how ForceUpdateService.check ranks version strings.
 */
package com.tordara.tv

import android.app.NotificationManager
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.messaging.RemoteMessage
import com.tordara.tv.data.ForceUpdateService
import com.tordara.tv.data.TrackingService
import com.tordara.tv.notifications.PushMessagingService
import com.tordara.tv.stubs.StandIn
import com.tordara.tv.ui.assertNoText
import com.tordara.tv.ui.nextStartedIntent
import com.tordara.tv.ui.tapWhenShown
import com.tordara.tv.ui.awaitNode
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

private val app get() = RuntimeEnvironment.getApplication()

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class AppExtrasTest : StandInTest() {
    @get:Rule val rule = mainActivityRule()

    // Waits for the home feed row first, so the menu button exists before it is tapped.
    private fun openFromMenu(row: String) {
        rule.awaitNode(hasText("⚡ Live matches"))
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.tapWhenShown(row)
    }

    // One click leaves the only toggle off, so it starts on. Calling SettingsStore.init again, as
    // a restart would, must then read back 720 and false.
    @Test fun settingsPersistAcrossARestart() {
        openFromMenu("Settings")
        rule.tapWhenShown("Medium · 720p")
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Medium · 720p").assertIsSelected()
        rule.onNode(isToggleable()).assertIsOff()
        SettingsStore.init(app)
        assertEquals(720 to false, SettingsStore.maxHeight.value to SettingsStore.keepScreenOn.value)
    }

    @Test fun aboutRowsOpenTheirPagesAndTheShareSheet() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "0.1.0"
        openFromMenu("About")
        rule.onNodeWithText("Version 0.1.0").assertExists()
        // A null page marks the share row, which is checked by its ACTION_SEND action. Every other
        // row must open the base URL with its own path.
        for ((row, page) in listOf("Rate Us" to "/app", "Share App" to null, "Our Other Apps" to "/apps", "Privacy Policy" to "/privacy")) {
            rule.tapWhenShown(row)
            val i = nextStartedIntent()
            if (page == null) assertEquals(Intent.ACTION_SEND, i.action)
            else assertEquals("https://brightcast.example$page", i.dataString)
        }
    }

    @Test fun updatePromptsBlockOrOfferOrStayHidden() {
        // Overrides the endpoint, clears the log and recreates the activity so it checks again,
        // then waits for that request and the home feed. The short sleep and idle wait let the
        // answer reach the screen before the absence checks run.
        fun answer(status: Int, body: String) {
            StandIn.override("/api/tvapp/forceupdate", status, body)
            StandIn.clearLog()
            rule.activityRule.scenario.recreate()
            rule.waitUntil(15_000) { StandIn.requests().any { it.path == "/api/tvapp/forceupdate" } }
            rule.awaitNode(hasText("⚡ Live matches"))
            Thread.sleep(300)
            rule.waitForIdle()
        }
        // The minimum 0.1 is above the installed 0.0.9, so the prompt blocks: Update now opens
        // storeUrl, there is no Dismiss, and See all does not reach the screen with a Reload
        // action.
        answer(200, """{"minSupportedVersion":"0.1","latestVersion":"0.2","storeUrl":"http://store.example/t"}""")
        rule.tapWhenShown("Update now")
        assertEquals("http://store.example/t", nextStartedIntent().dataString)
        rule.onNodeWithContentDescription("Dismiss").assertDoesNotExist()
        rule.onAllNodes(hasText("See all")).onFirst().performClick()
        rule.onNodeWithContentDescription("Reload").assertDoesNotExist()

        // The minimum equals the installed version, and latest 0.0.10 is above it when compared
        // number by number. So the prompt is only offered, and Dismiss hides it.
        answer(200, """{"minSupportedVersion":"0.0.9","latestVersion":"0.0.10"}""")
        rule.awaitNode(hasContentDescription("Dismiss"))
        rule.onNodeWithContentDescription("Dismiss").performClick()
        rule.assertNoText("Update now")

        // A disabled check and a server error both leave the prompt hidden, even with a minimum of
        // 9.
        answer(200, """{"isEnabled":false,"minSupportedVersion":"9"}""")
        rule.assertNoText("Update now")
        answer(500, "down")
        rule.assertNoText("Update now")
        // Once updated, the installed version is the one checked.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "0.1.0"
        // The installed 0.1.0 meets the minimum 0.1 and equals the latest, so nothing is shown.
        answer(200, """{"minSupportedVersion":"0.1","latestVersion":"0.1.0"}""")
        rule.assertNoText("Update now")
    }
}

@RunWith(RobolectricTestRunner::class)
class AppServicesTest : StandInTest() {
    private fun sent() = StandIn.requests().filter { it.path == "/api/app/track-install" }.map { JSONObject(it.body) }

    /**
     * Polls every 50 ms for up to 15 s and returns whatever arrived, so indexing past the end
     * fails the test when too few payloads came.
     */
    private fun installs(n: Int): List<JSONObject> {
        val until = System.currentTimeMillis() + 15_000
        while (sent().size < n && System.currentTimeMillis() < until) Thread.sleep(50)
        return sent()
    }

    @Test fun appStartSendsOneInstallPayloadWithLocationFallbacks() {
        val first = installs(1)[0]
        Thread.sleep(1000)
        assertEquals(1, sent().size)
        assertEquals("TORDARA TV|0.0.9|android|Norway|Oslo", listOf("app_name", "app_version", "platform", "country", "city").joinToString("|") { first.getString(it) })
        for (key in listOf("device_id", "system_version", "device_model", "device_name", "manufacturer", "timezone", "language", "network_type"))
            assertTrue(key, first.getString(key).isNotBlank())

        // Each case answers the location lookup differently and calls trackAppInstall once more,
        // so i + 2 payloads are awaited and the newest is checked. Codes pass through, while an
        // error flag or non-JSON gives Unknown for both fields.
        for ((i, case) in listOf(
            """{"country":"NO","city":"Bergen"}""" to "NO Bergen",
            """{"error":true,"country_name":"Norway","city":"Oslo"}""" to "Unknown Unknown",
            "<html>" to "Unknown Unknown",
        ).withIndex()) {
            StandIn.override("/json/", 200, case.first)
            TrackingService.trackAppInstall(app)
            val p = installs(i + 2)[i + 1]
            assertEquals(case.second, p.getString("country") + " " + p.getString("city"))
        }
    }

    /**
     * The first message carries a notification title and body. The second is data only, so its
     * title comes from a fallback. The first notification must open MainActivity.
     */
    @Test fun pushMessageShowsANotificationThatOpensTheApp() {
        val service = Robolectric.buildService(PushMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("from", "1"); putString("google.message_id", "m1")
            putString("gcm.n.e", "1"); putString("gcm.n.title", "Goal!"); putString("gcm.n.body", "Lions lead")
        }))
        service.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").setMessageId("m2").addData("body", "Kick-off").build())
        val shown = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(listOf("Goal! Lions lead", "TordaRa TV Kick-off"),
            shown.map { "${it.extras.getCharSequence(Notification.EXTRA_TITLE)} ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" })
        assertEquals(MainActivity::class.java.name, shadowOf(shown[0].contentIntent).savedIntent.component?.className)
    }

    @Test fun forceUpdateDecidesByNumericVersionParts() {
        fun decide(status: Int, body: String): String {
            StandIn.override("/api/tvapp/forceupdate", status, body)
            val d = runBlocking { ForceUpdateService.check("0.0.9") }
            return (if (d.mustUpdate) "must" else if (d.softUpdate) "soft" else "none") + " " + d.storeUrl
        }
        val store = """"storeUrl":"http://s.example""""
        // 0.0.10 outranks 0.0.9 only when the parts compare as numbers, and a minimum with a -beta
        // suffix still forces the update.
        assertEquals("must http://s.example", decide(200, """{"minSupportedVersion":"0.0.10","latestVersion":"0.0.11",$store}"""))
        assertEquals("must http://s.example", decide(200, """{"minSupportedVersion":"0.1.0-beta",$store}"""))
        assertEquals("soft http://s.example", decide(200, """{"minSupportedVersion":"0.0.9","latestVersion":"0.0.9.1",$store}"""))
        assertEquals("none http://s.example", decide(200, """{"minSupportedVersion":"0.0.9.0","latestVersion":"0.0.8.9",$store}"""))
        assertEquals("none http://s.example", decide(200, """{"latestVersion":"1.0","showLatestBanner":false,$store}"""))
        assertEquals("none http://s.example", decide(200, """{"isEnabled":false,"minSupportedVersion":"1.0",$store}"""))
        // A blank storeUrl, a non-JSON body and a 503 all fall back to the default store URL, and
        // the last two decide none.
        assertEquals("soft https://tvapp.example", decide(200, """{"latestVersion":"1.0","storeUrl":""}"""))
        assertEquals("none https://tvapp.example", decide(200, "update later"))
        assertEquals("none https://tvapp.example", decide(503, """{"minSupportedVersion":"1.0"}"""))
    }
}
