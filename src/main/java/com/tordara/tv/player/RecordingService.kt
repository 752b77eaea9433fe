/*
 * Runs a foreground service that records one live HLS stream on a background thread and publishes
 * its progress through RecordingState. start() packs the URL, display name, channel id and request
 * headers into an intent. onStartCommand posts an ongoing notification, marks the recording active
 * and hands the work to HlsCapture, which keeps reading while the active flag stays true. stop()
 * sends an action that clears the flag. The thread then turns the captured video file, plus the
 * audio file when there is one, into a single mp4, deletes those work files and stops the service.
 */
package com.tordara.tv.player

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.tordara.tv.R
import com.tordara.tv.SettingsStore
import java.io.File
import java.nio.ByteBuffer
import kotlin.concurrent.thread

/** Records one live HLS stream at a time with HlsCapture and saves it as an mp4 in the app's Movies folder. */
class RecordingService : Service() {
    @Volatile private var active = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop action only clears the flag. The service keeps running until the recording
        // thread finishes its files and posts stopSelf.
        if (intent?.action == ACTION_STOP) { active = false; return START_NOT_STICKY }
        // A second start while one recording runs is ignored.
        if (intent == null || active) return START_NOT_STICKY
        val name = intent.getStringExtra("name").orEmpty()
        // Headers arrive as a Bundle of strings built by start(); a missing bundle means no extra
        // headers.
        val b = intent.getBundleExtra("headers") ?: Bundle()
        val headers = b.keySet().associateWith { b.getString(it).orEmpty() }
        if (Build.VERSION.SDK_INT >= 26) getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel("rec", "Recording", NotificationManager.IMPORTANCE_LOW))
        val n = NotificationCompat.Builder(this, "rec").setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Recording $name").setOngoing(true).build()
        // Promotes the service right after startForegroundService, as that call requires. 7 is the
        // notification id used here, and the data-sync type is passed only from API 29.
        ServiceCompat.startForeground(this, 7, n, if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0)

        active = true
        // Reset before the thread starts, so observers never see the previous run's byte count or
        // start time while isRecording is true.
        RecordingState.bytes.value = 0L
        RecordingState.channelId.value = intent.getStringExtra("channelId")
        RecordingState.startedAt.value = System.currentTimeMillis()
        RecordingState.isRecording.value = true
        // Names the work files (cacheDir/rec/<label>.vtmp.mp4, .atmp.mp4) and the saved <label>.mp4.
        val label = name.replace(Regex("[^A-Za-z0-9]+"), "_") + "_" + RecordingState.startedAt.value
        // Example: name "Café +1" started at epoch ms 1000 gives the label "Caf_1_1000" and the
        // file Caf_1_1000.mp4, because each run of other characters becomes one underscore.
        val out = File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "$label.mp4")
        thread(name = "recording") {
            // Runs until stop() clears active; then the captured files become one mp4.
            val error = try {
                // Blocks this thread until the lambda reports the recording inactive or the
                // capture throws. Each progress callback overwrites the byte count that observers
                // see.
                val r = HlsCapture.capture(
                    intent.getStringExtra("url").orEmpty(), headers, File(cacheDir, "rec"), label,
                    SettingsStore.maxHeight.value, { active },
                ) { _, bytes -> RecordingState.bytes.value = bytes }
                val audio = r.audio
                // Without a separate audio file, the video file is copied as it is. Otherwise its
                // video track and the audio file's audio track are muxed together.
                if (audio == null) r.video.copyTo(out, true) else merge(r.video, audio, out)
                r.video.delete(); audio?.delete()
                null
            } catch (e: Exception) {
                // Any failure, including a merge that finds no matching track, deletes the output
                // and keeps the message for the toast.
                out.delete()
                e.message ?: "Recording failed"
            }
            // Cleared here as well, so a capture that ended by itself lets the next start through.
            active = false
            // The toast and stopSelf run on the main thread. The RecordingState reset below runs
            // on this thread and does not wait for them.
            Handler(Looper.getMainLooper()).post {
                error?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
                stopSelf()
            }
            RecordingState.channelId.value = null
            RecordingState.startedAt.value = 0L
            RecordingState.isRecording.value = false
        }
        return START_NOT_STICKY
    }

    /** Copies the video track of [video] and the audio track of [audio] into one mp4. */
    private fun merge(video: File, audio: File, out: File) {
        // Muxer tracks must all be added before start(), so both extractors are opened and their
        // tracks added first.
        val muxer = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val sources = listOf(video to "video/", audio to "audio/").map { (file, kind) ->
            val ex = MediaExtractor().apply { setDataSource(file.path) }
            // first throws when a file has no track of the wanted kind; the caller's catch turns
            // that into the error toast.
            val track = (0 until ex.trackCount).first { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty().startsWith(kind) }
            ex.selectTrack(track)
            ex to muxer.addTrack(ex.getTrackFormat(track))
        }
        muxer.start()
        // One 2 MiB buffer (2 shl 20 = 2,097,152 bytes) is reused for every sample of both tracks.
        val buffer = ByteBuffer.allocate(2 shl 20)
        val info = MediaCodec.BufferInfo()
        // Tracks are written one after the other: every video sample first, then every audio
        // sample.
        for ((ex, track) in sources) {
            while (true) {
                val size = ex.readSampleData(buffer, 0)
                if (size < 0) break
                // Only the sync flag is carried over, mapped to the codec key-frame flag. The
                // offset is 0 because each sample is read to the start of the buffer.
                val key = ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                info.set(0, size, ex.sampleTime, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                muxer.writeSampleData(track, buffer, info)
                ex.advance()
            }
            ex.release()
        }
        muxer.stop(); muxer.release()
    }

    companion object {
        private const val ACTION_STOP = "com.tordara.tv.RECORDING_STOP"

        /**
         * Headers are flattened into a Bundle of string extras, which onStartCommand turns back
         * into a map.
         */
        fun start(context: Context, url: String, name: String, channelId: String, headers: Map<String, String>) {
            val h = Bundle().apply { headers.forEach { (k, v) -> putString(k, v) } }
            ContextCompat.startForegroundService(
                context,
                Intent(context, RecordingService::class.java).putExtra("url", url).putExtra("name", name)
                    .putExtra("channelId", channelId).putExtra("headers", h),
            )
        }

        fun stop(context: Context) {
            // A plain startService, since a running recording already holds the service in the
            // foreground.
            context.startService(Intent(context, RecordingService::class.java).setAction(ACTION_STOP))
        }
    }
}
