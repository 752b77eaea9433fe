package com.tordara.tv.player

import android.media.MediaFormat
import android.os.Environment
import androidx.compose.ui.test.hasContentDescription
import com.tordara.tv.SettingsStore
import com.tordara.tv.StandInTest
import com.tordara.tv.TALL
import com.tordara.tv.mainActivityRule
import com.tordara.tv.stubs.StandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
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
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.URL

private fun fetch(path: String) = URL(StandIn.origin + path).readBytes()

/** What the capture fetched (the player's own requests come from another client). */
private fun fetched() = StandIn.requests().filter { it.headers["user-agent"].orEmpty().startsWith("okhttp") }.map { it.path }

private fun segments(dir: String) = fetched().filter { it.startsWith("/hls/$dir/v/") }

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class RecordingTest : StandInTest() {
    @get:Rule val rule = mainActivityRule()
    private val app get() = RuntimeEnvironment.getApplication()

    private lateinit var playback: ServiceController<PlaybackService>

    @Before fun noAdAndBindPlayback() { AdState.markShown(); playback = bindPlayback() }

    @After fun unbind() { playback.destroy() }

    /** The last start of RecordingService (the playing PlaybackService starts itself too). */
    private fun started() = generateSequence { shadowOf(app).nextStartedService }
        .first { it.component?.className == RecordingService::class.java.name }

    /** Opens the channel and taps Record; Robolectric only notes the service start, so the test runs it. */
    private fun startRecording(name: String): RecordingService {
        rule.open(name)
        rule.until { rule.onAllNodes(hasContentDescription("Record")).fetchSemanticsNodes().isNotEmpty() }
        rule.tap("Record")
        return Robolectric.buildService(RecordingService::class.java, started())
            .create().startCommand(0, 1).get()
    }

    /** Lets a few video segments arrive, taps Record again and waits for the save. */
    private fun stopAfterSegments(service: RecordingService, dir: String) {
        rule.until { segments(dir).size >= 3 }
        rule.tap("Record")
        service.onStartCommand(started(), 0, 2)
        rule.until { RecordingState.run { !isRecording.value && channelId.value == null && startedAt.value == 0L } }
        rule.tap("Back")
    }

    @Test fun recordingJob() {
        val movies = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!
        fun saved(prefix: String) = movies.listFiles()!!.filter { it.name.startsWith(prefix) && it.name.endsWith(".mp4") }

        // Video alone: the captured segments, byte for byte.
        val silent = startRecording("Silent Cinema")
        assertTrue(RecordingState.isRecording.value && RecordingState.channelId.value == "silent-cinema")
        stopAfterSegments(silent, "vonly")
        val captured = segments("vonly").map(::fetch).reduce(ByteArray::plus)
        assertArrayEquals(captured, saved("Silent_Cinema_").single().readBytes())

        // With separate audio: both tracks merged into one file, from the variant the quality allows.
        SettingsStore.setMaxHeight(720)
        StandIn.clearLog()
        val sports = startRecording("Sports One HD")
        // Robolectric's extractor knows only tracks registered for a path: give each work file one.
        rule.until { File(app.cacheDir, "rec").list()?.any { it.endsWith(".atmp.mp4") } == true }
        val work = File(app.cacheDir, "rec").listFiles()!!.associateBy { it.name.substringAfter('.') }
        val (v, a) = byteArrayOf(1, 2, 3) to byteArrayOf(4, 5)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(work["vtmp.mp4"]!!.path), MediaFormat.createVideoFormat("video/avc", 64, 36), v)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(work["atmp.mp4"]!!.path), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), a)
        stopAfterSegments(sports, "live")
        // Robolectric's extractor writes each read at the buffer's position, so the muxer repeats the
        // first bytes for audio: both tracks show by their sizes.
        assertArrayEquals(v + v.copyOf(a.size), saved("Sports_One_HD_").single().readBytes())
        assertTrue("/hls/live/video_720.m3u8" in fetched() && "/hls/live/video_1080.m3u8" !in fetched())
        assertFalse(work.values.any { it.exists() })

        // A stream whose playlist is missing: the capture's message and no file.
        startRecording("Movie Vault")
        rule.until { ShadowToast.getTextOfLatestToast() != null && !RecordingState.isRecording.value }
        assertEquals("Video playlist is unavailable; check the stream or network", ShadowToast.getTextOfLatestToast())
        assertTrue(saved("Movie_Vault_").isEmpty())
    }
}

@RunWith(RobolectricTestRunner::class)
class HlsCaptureTest : StandInTest() {
    private val dir get() = File(RuntimeEnvironment.getApplication().cacheDir, "cap")

    /** A fixed live window of four segments from [first]. */
    private fun window(kind: String, first: Int) = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:$first\n" +
        (first until first + 4).joinToString("") { "#EXTINF:2.0,\n$kind/$it.ts\n" }

    /** Captures the stand-in's [stream] for [ms] milliseconds (0: stops at once, so it fails with nothing captured). */
    private fun capture(stream: String, label: String, cap: Int = 0, ms: Long = 0): HlsCapture.Result {
        val end = System.currentTimeMillis() + ms
        return HlsCapture.capture("${StandIn.origin}/hls/$stream/master.m3u8", emptyMap(), dir, label, cap, { System.currentTimeMillis() < end }) { _, _ -> }
    }

    private fun failure(block: () -> Unit) = assertThrows(HlsCapture.CaptureException::class.java, block).message

    @Test fun variantIsTheBestWithinTheHeightCapElseTheLowest() {
        for ((cap, height) in listOf(0 to 1080, 720 to 720, 360 to 480)) {
            StandIn.clearLog()
            failure { capture("live", "q$cap", cap) }
            assertEquals(listOf("/hls/live/video_$height.m3u8"), fetched().filter { it.contains("video_") })
        }
    }

    @Test fun startsAtTheLiveEdgeAndResumesACutSegmentWithRange() {
        StandIn.override("/hls/vonly/video_720.m3u8", 200, window("v", 10))
        val full = fetch("/hls/vonly/v/12.ts")
        // What a cut left of segment 12: its first bytes in the capture's scratch file.
        val url = "${StandIn.origin}/hls/vonly/v/12.ts"
        File(dir, "cut.parts/video/seg_${Integer.toHexString(url.hashCode())}.part")
            .apply { parentFile!!.mkdirs(); writeBytes(full.copyOf(1000)) }
        StandIn.clearLog()
        val video = capture("vonly", "cut", ms = 1500).video
        assertEquals(listOf("/hls/vonly/v/12.ts", "/hls/vonly/v/13.ts"), segments("vonly"))
        assertEquals("bytes=1000-", StandIn.requests().first { it.path.endsWith("/12.ts") }.headers["range"])
        assertArrayEquals(full + fetch("/hls/vonly/v/13.ts"), video.readBytes())
    }

    @Test fun audioAndVideoStartTogetherAndAMissingAudioPlaylistFails() {
        StandIn.override("/hls/live/video_1080.m3u8", 200, window("v", 10))
        StandIn.override("/hls/live/audio.m3u8", 200, window("a", 11))
        val r = capture("live", "av", ms = 1500)
        // Live edges v12-13 and a13-14: both start at 13.
        assertEquals(listOf("/hls/live/v/13.ts"), segments("live"))
        assertArrayEquals(fetch("/hls/live/a/13.ts") + fetch("/hls/live/a/14.ts"), r.audio!!.readBytes())

        StandIn.override("/hls/live/audio.m3u8", 404)
        assertEquals("Audio playlist is unavailable; recording was stopped to avoid a silent video", failure { capture("live", "mute", ms = 1500) })
        assertFalse(File(dir, "mute.vtmp.mp4").exists())
    }
}
