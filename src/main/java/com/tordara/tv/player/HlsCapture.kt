/*
 * Records a live HLS stream by repeatedly polling its media playlists and appending each newly
 * listed segment to a growing video file and, when the master lists one, a separate audio file.
 * capture picks a variant through resolveRenditions, reads the first playlists, and derives a
 * shared starting sequence so both tracks begin at the same segment. It then runs captureRendition
 * on one thread per track until isActive turns false or either thread fails. Each pass downloads a
 * segment into a scratch .part file through downloadComplete, which resumes and retries, and
 * appends it to the output only once it is complete. A shared failure reference stops both
 * threads, and the scratch directory is removed before the files are returned.
 */
package com.tordara.tv.player

import android.util.Log
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.math.roundToInt

/**
 * Captures an HLS video rendition and, when present, the matching audio
 * rendition into separate files. Audio and video are downloaded in parallel.
 */
object HlsCapture {
    private const val TAG = "TordaRaRec"
    /**
     * Each segment gets up to this many tries, each resuming from the bytes already saved, before
     * the current pass gives up on it.
     */
    private const val MAX_SEGMENT_ATTEMPTS = 8
    /**
     * Only this many of the newest segments in the first playlist are recorded, so a capture
     * starts near the live edge instead of replaying the whole window.
     */
    private const val KEEP_LIVE_EDGE_SEGMENTS = 2

    class CaptureException(
        message: String,
        cause: Throwable? = null,
    ) : Exception(message, cause)

    /**
     * OkHttp may retry some connection failures on its own, underneath the retry loops coded in
     * this object.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val MAP_RE = Regex("#EXT-X-MAP:URI=\"([^\"]+)\"")
    /**
     * The lazy [^\n]*? keeps the match inside one tag line, and find returns only the first audio
     * entry that carries a URI.
     */
    private val AUDIO_RE = Regex("#EXT-X-MEDIA:TYPE=AUDIO[^\\n]*?URI=\"([^\"]+)\"")
    /**
     * Without this tag every Segment.sequence is null, so segments are then tracked by URL
     * instead.
     */
    private val MEDIA_SEQUENCE_RE = Regex("#EXT-X-MEDIA-SEQUENCE:(\\d+)")
    /**
     * Captures the total after the slash, e.g. "bytes 4000-4999/5000" yields 5000.
     */
    private val CONTENT_RANGE_TOTAL_RE =
        Regex("bytes \\d+-\\d+/(\\d+)", RegexOption.IGNORE_CASE)

    data class Result(val video: File, val audio: File?)

    private data class Variant(val url: String, val bandwidth: Long, val height: Int)

    /**
     * sequence is null when the playlist has no EXT-X-MEDIA-SEQUENCE; durationSeconds is 0.0 when
     * no usable EXTINF precedes the URI.
     */
    private data class Segment(
        val sequence: Long?,
        val url: String,
        val durationSeconds: Double,
    )

    private data class PassResult(
        val segments: Int,
        val durationSeconds: Double,
    )

    private data class Renditions(val video: String, val audio: String?)

    private fun request(
        url: String,
        headers: Map<String, String>,
        rangeStart: Long? = null,
    ): Request {
        val builder = Request.Builder().url(url)
        headers.forEach { (name, value) -> builder.header(name, value) }
        /**
         * A start of 0 or null fetches the whole body, while 4096 sends "bytes=4096-".
         */
        if (rangeStart != null && rangeStart > 0) {
            builder.header("Range", "bytes=$rangeStart-")
        }
        return builder.build()
    }

    /**
     * The caller owns the returned response and must close it, as every caller here does with use.
     */
    private fun get(
        url: String,
        headers: Map<String, String>,
        rangeStart: Long? = null,
    ): okhttp3.Response = client.newCall(request(url, headers, rangeStart)).execute()

    /**
     * Makes three tries and sleeps 350 ms and then 700 ms between them, with no sleep after the
     * last. A non-success status counts as a failed try, and null is returned once all three fail.
     */
    private fun fetchText(url: String, headers: Map<String, String>): String? {
        repeat(3) { index ->
            try {
                get(url, headers).use { response ->
                    if (response.isSuccessful) return response.body?.string()
                    Log.w(TAG, "playlist HTTP ${response.code}: $url")
                }
            } catch (error: Exception) {
                Log.w(TAG, "playlist attempt ${index + 1} failed: $url", error)
            }
            if (index < 2) Thread.sleep((index + 1) * 350L)
        }
        return null
    }

    /**
     * If the URL cannot be fetched or holds no EXT-X-STREAM-INF, it is treated as a media playlist
     * itself, with no separate audio.
     */
    private fun resolveRenditions(base: String, headers: Map<String, String>, maxHeight: Int): Renditions {
        val text = fetchText(base, headers) ?: return Renditions(base, null)
        if (!text.contains("#EXT-X-STREAM-INF")) return Renditions(base, null)

        val baseUrl = base.toHttpUrl()
        val lines = text.lines()
        val variants = ArrayList<Variant>()
        for (index in lines.indices) {
            val line = lines[index].trim()
            if (!line.startsWith("#EXT-X-STREAM-INF")) continue
            // Takes whichever of AVERAGE-BANDWIDTH or BANDWIDTH appears first in the line. A
            // variant with neither ranks above every stated bandwidth, and earlier lines rank
            // slightly higher than later ones.
            val bandwidth = Regex("(?:AVERAGE-)?BANDWIDTH=(\\d+)")
                .find(line)?.groupValues?.get(1)?.toLongOrNull() ?: Long.MAX_VALUE - index
            // A missing RESOLUTION gives height 0, which can never pass the 1..maxHeight filter
            // below.
            val height = Regex("RESOLUTION=\\d+x(\\d+)")
                .find(line)?.groupValues?.get(1)?.toIntOrNull() ?: 0
            // The variant URI is the next line that is neither blank nor a tag, and a tag with no
            // such line is skipped.
            val relative = lines.drop(index + 1).firstOrNull {
                val candidate = it.trim()
                candidate.isNotEmpty() && !candidate.startsWith("#")
            } ?: continue
            val url = baseUrl.resolve(relative.trim()) ?: continue
            variants += Variant(url.toString(), bandwidth, height)
        }

        // The audio URI is resolved against the master playlist's URL, not against the chosen
        // variant.
        val audio = AUDIO_RE.find(text)?.groupValues?.get(1)?.let { baseUrl.resolve(it)?.toString() }
        if (variants.isEmpty()) return Renditions(base, audio)
        // Without a height limit take the highest bandwidth; otherwise the best variant
        // within the limit, falling back to the lowest bandwidth overall.
        return if (maxHeight <= 0) {
            Renditions(variants.maxByOrNull { it.bandwidth }!!.url, audio)
        } else {
            // For 1080p at 5 Mb/s, 720p at 3 Mb/s and 480p at 1.5 Mb/s, a maxHeight of 720 picks
            // 720p. A maxHeight of 360 matches nothing, so the lowest bandwidth, 480p, is used.
            val selected = variants.filter { it.height in 1..maxHeight }
                .maxByOrNull { it.bandwidth }
                ?: variants.minByOrNull { it.bandwidth }!!
            Renditions(selected.url, audio)
        }
    }

    /**
     * Each EXTINF duration applies only to the next URI line and is reset after it. With
     * MEDIA-SEQUENCE 100 and three URIs the sequences are 100, 101 and 102, and a URI that fails
     * to resolve is dropped without using a number.
     */
    private fun playlistSegments(playlist: String, base: okhttp3.HttpUrl): List<Segment> {
        val mediaSequence = MEDIA_SEQUENCE_RE.find(playlist)
            ?.groupValues?.get(1)?.toLongOrNull()
        val segments = ArrayList<Segment>()
        var duration = 0.0
        var sequence = 0L
        playlist.lines().forEach { raw ->
            val line = raw.trim()
            if (line.startsWith("#EXTINF:")) {
                duration = line.substringAfter(':').substringBefore(',').toDoubleOrNull() ?: 0.0
            } else if (line.isNotEmpty() && !line.startsWith("#")) {
                base.resolve(line)?.toString()?.let { url ->
                    segments += Segment(mediaSequence?.plus(sequence), url, duration)
                    sequence += 1L
                }
                duration = 0.0
            }
        }
        return segments
    }

    /**
     * Returns the final size of the scratch file, or null once every attempt has failed; the
     * caller appends and deletes the file.
     */
    private fun downloadComplete(
        url: String,
        headers: Map<String, String>,
        scratch: File,
        isActive: () -> Boolean,
        onPartialSize: (Long) -> Unit = {},
    ): Long? {
        scratch.parentFile?.mkdirs()
        var total: Long? = null
        var lastError: Throwable? = null
        for (attempt in 1..MAX_SEGMENT_ATTEMPTS) {
            val start = scratch.takeIf { it.exists() }?.length() ?: 0L
            // Stops early only when the capture is inactive and nothing is saved yet, so a partly
            // downloaded segment is still finished after a stop.
            if (!isActive() && start == 0L) break
            try {
                get(url, headers, if (start > 0L) start else null).use { response ->
                    // 416 on a resumed request means the file already holds the full body.
                    if (response.code == 416 && total == start) return start
                    if (!response.isSuccessful) throw CaptureException("HTTP ${response.code} for media segment")
                    val resuming = start > 0L && response.code == 206
                    // The server ignored the Range header and sent the whole body, so the partial
                    // file is discarded and rewritten from byte 0.
                    if (start > 0L && !resuming) scratch.delete()
                    var written = if (resuming) start else 0L
                    val body = response.body ?: throw CaptureException("Empty media response")
                    // The expected size is the Content-Range total, or else Content-Length plus
                    // the resume offset. For example, resuming at 4000 with Content-Length 1000
                    // gives 5000. It stays null when neither header is known, and then any length
                    // is accepted.
                    val responseTotal = response.header("Content-Range")
                        ?.let { CONTENT_RANGE_TOTAL_RE.find(it)?.groupValues?.get(1)?.toLongOrNull() }
                        ?: body.contentLength().takeIf { it >= 0L }?.plus(written)
                    total = responseTotal
                    try {
                        FileOutputStream(scratch, resuming).use { output ->
                            body.byteStream().use { input ->
                                val buffer = ByteArray(64 * 1024)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    output.write(buffer, 0, read)
                                    written += read
                                    onPartialSize(written)
                                }
                            }
                        }
                    } finally {
                        // The finally block logs the attempt even when the copy throws partway.
                        val finished = scratch.length()
                        Log.d(TAG, "segment attempt=$attempt bytes=$finished expected=$total")
                    }
                    val finished = scratch.length()
                    val expected = total
                    // A file longer than expected is accepted; a shorter one throws, so the next
                    // attempt resumes from its current length.
                    if (expected != null && finished != expected) {
                        if (finished >= expected) return finished
                        throw CaptureException("Incomplete media response ($finished/$expected bytes)")
                    }
                    return finished
                }
            } catch (error: Exception) {
                lastError = error
                Log.w(TAG, "segment attempt $attempt/$MAX_SEGMENT_ATTEMPTS failed: $url", error)
                if (attempt < MAX_SEGMENT_ATTEMPTS) {
                    Thread.sleep((attempt * 250L).coerceAtMost(1500L))
                }
            }
        }
        Log.e(TAG, "segment could not be completed: $url", lastError)
        return null
    }

    /**
     * Appending only completed scratch files keeps partial segment bytes out of the output, and
     * flushing pushes each segment out before the next one starts.
     */
    private fun appendDownloaded(scratch: File, output: OutputStream) {
        scratch.inputStream().use { input -> input.copyTo(output, 64 * 1024) }
        output.flush()
    }

    private fun writeInitIfPresent(
        playlist: String,
        base: okhttp3.HttpUrl,
        headers: Map<String, String>,
        out: OutputStream,
        scratchDir: File,
        isActive: () -> Boolean,
    ) {
        // Only the first EXT-X-MAP is used. A failed init download throws, which ends this track's
        // thread and so the whole capture.
        val init = MAP_RE.find(playlist)?.groupValues?.get(1) ?: return
        val url = base.resolve(init)?.toString()
            ?: throw CaptureException("Invalid HLS init URL")
        // Naming the file from the URL hash lets every retry of the same URL resume into the same
        // scratch file.
        val scratch = File(scratchDir, "init_${Integer.toHexString(url.hashCode())}.part")
        if (downloadComplete(url, headers, scratch, isActive) == null) {
            throw CaptureException("The stream initialization segment could not be downloaded")
        }
        appendDownloaded(scratch, out)
        scratch.delete()
    }

    private fun capturePass(
        playlist: String,
        base: okhttp3.HttpUrl,
        headers: Map<String, String>,
        seen: HashSet<String>,
        out: OutputStream,
        scratchDir: File,
        isActive: () -> Boolean,
        clampLiveEdge: Boolean,
        minSequence: Long?,
        onPartialBytes: (Long) -> Unit,
        onBytes: (Long) -> Unit,
    ): PassResult {
        val parsed = playlistSegments(playlist, base)
        // On the first pass only the newest segments are captured; the older
        // ones are marked as seen so they are never fetched.
        val segments = if (clampLiveEdge) {
            parsed.takeLast(KEEP_LIVE_EDGE_SEGMENTS)
        } else {
            parsed
        }
        if (clampLiveEdge) {
            parsed.dropLast(segments.size).forEach {
                // Uses the same key format as the loop below, so these skipped older segments are
                // never fetched on later passes.
                seen += it.sequence?.let { sequence -> "sequence:$sequence" } ?: it.url
            }
        }

        var count = 0
        var duration = 0.0
        for (segment in segments) {
            val key = segment.sequence?.let { "sequence:$it" } ?: segment.url
            // Segments before the shared start are skipped so that audio and video begin at the
            // same sequence.
            if (minSequence != null && segment.sequence != null && segment.sequence < minSequence) continue
            if (key in seen) continue
            if (!isActive()) break
            val scratch = File(scratchDir, "seg_${Integer.toHexString(segment.url.hashCode())}.part")
            // A segment that cannot be completed ends the pass without being marked seen, so a
            // later poll retries it if the playlist still lists it.
            val byteCount = downloadComplete(segment.url, headers, scratch, isActive, onPartialBytes) ?: break
            appendDownloaded(scratch, out)
            scratch.delete()
            seen += key
            count += 1
            duration += segment.durationSeconds
            onBytes(byteCount)
        }
        return PassResult(count, duration)
    }

    /**
     * Polls the playlist until isActive turns false and returns the total number of segments
     * appended. onPassComplete receives running totals, including the bytes of the segment still
     * in flight.
     */
    private fun captureRendition(
        playlistUrl: String,
        base: okhttp3.HttpUrl,
        headers: Map<String, String>,
        out: OutputStream,
        scratchDir: File,
        isActive: () -> Boolean,
        initialPlaylist: String?,
        minSequence: Long?,
        onPassComplete: (segments: Int, duration: Double, bytes: Long) -> Unit,
    ): Int {
        val seen = HashSet<String>()
        var segments = 0
        var duration = 0.0
        var bytes = 0L
        var initDone = false
        var seeded = false
        var firstPass = true
        while (isActive()) {
            // The first iteration reuses the playlist that capture already read, so clamping and
            // commonStart refer to the same segment window.
            val playlist = if (!seeded && initialPlaylist != null) {
                initialPlaylist
            } else {
                fetchText(playlistUrl, headers)
            }
            seeded = true
            if (playlist != null) {
                // The init segment is written once, before any media segment, and only after a
                // playlist has been read.
                if (!initDone) {
                    writeInitIfPresent(playlist, base, headers, out, scratchDir, isActive)
                    initDone = true
                }
                val pass = capturePass(
                    playlist, base, headers, seen, out, scratchDir, isActive,
                    clampLiveEdge = firstPass, minSequence = minSequence,
                    onPartialBytes = { activeBytes ->
                        onPassComplete(segments, duration, bytes + activeBytes)
                    },
                    onBytes = { completedBytes -> bytes += completedBytes },
                )
                segments += pass.segments
                duration += pass.durationSeconds
                onPassComplete(segments, duration, bytes)
                // firstPass is cleared only after a playlist was actually processed, so the
                // live-edge clamp applies to the first readable playlist.
                firstPass = false
            }
            // A 1.25 s pause between polls; a failed fetch simply waits for the next iteration.
            if (isActive()) Thread.sleep(1_250)
        }
        return segments
    }

    /**
     * Blocks until both track threads finish. On success the caller owns the returned temp files;
     * on failure both are deleted and a CaptureException is thrown.
     */
    fun capture(
        masterUrl: String,
        headers: Map<String, String>,
        workDir: File,
        label: String,
        maxHeight: Int,
        isActive: () -> Boolean,
        onProgress: (bufferedSeconds: Int, bytes: Long) -> Unit,
    ): Result {
        workDir.mkdirs()
        val scratchRoot = File(workDir, label + ".parts").apply { mkdirs() }
        val renditions = resolveRenditions(masterUrl, headers, maxHeight)
        val videoUrl = renditions.video
        val audioUrl = renditions.audio
        val videoTmp = File(workDir, "$label.vtmp.mp4")
        val audioTmp = File(workDir, "$label.atmp.mp4")
        // Removes leftovers from an earlier run, since the outputs are reopened from empty below.
        videoTmp.delete()
        audioTmp.delete()

        val videoBase = videoUrl.toHttpUrl()
        val audioBase = audioUrl?.toHttpUrl()

        val videoInitial = fetchText(videoUrl, headers)
            ?: throw CaptureException("Video playlist is unavailable; check the stream or network")
        val audioInitial = audioUrl?.let { fetchText(it, headers) }
        // Recording stops before any thread starts rather than producing video without its audio.
        if (audioUrl != null && audioInitial == null) {
            throw CaptureException("Audio playlist is unavailable; recording was stopped to avoid a silent video")
        }
        val videoInitialSegments = playlistSegments(videoInitial, videoBase)
            .takeLast(KEEP_LIVE_EDGE_SEGMENTS)
        val audioInitialSegments = audioInitial?.let { initial ->
            audioBase?.let { base -> playlistSegments(initial, base).takeLast(KEEP_LIVE_EDGE_SEGMENTS) }
        }.orEmpty()

        val videoSequences = videoInitialSegments.mapNotNull { it.sequence }
        val audioSequences = audioInitialSegments.mapNotNull { it.sequence }
        // With video sequences 200 and 201 and audio 199 and 200, the start is 200. Video 210 and
        // 211 against audio 200 and 201 gives 210, which exceeds 201, so it is null and no
        // alignment is applied.
        val commonStart = if (videoSequences.isNotEmpty() && audioSequences.isNotEmpty()) {
            maxOf(videoSequences.first(), audioSequences.first())
                .takeIf { it <= minOf(videoSequences.last(), audioSequences.last()) }
        } else {
            null
        }

        val videoOut = videoTmp.outputStream()
        val audioOut = if (audioUrl != null && audioInitial != null) audioTmp.outputStream() else null
        val failure = AtomicReference<Throwable?>(null)
        // Both threads check the caller's flag and the shared failure, so an error in one track
        // stops the other at its next check.
        val activeFromCaller = { isActive() && failure.get() == null }
        // These counters are written by the worker threads and read only after join, which makes
        // the writes visible here.
        var videoSegments = 0
        var audioSegments = 0

        try {
            val videoThread = thread(name = "hls-video") {
                try {
                    videoSegments = captureRendition(
                        videoUrl, videoBase, headers, videoOut, File(scratchRoot, "video"),
                        activeFromCaller, videoInitial, commonStart,
                        onPassComplete = { _, durationSeconds, bytes ->
                            onProgress(durationSeconds.roundToInt(), bytes)
                        },
                    )
                } catch (error: Throwable) {
                    // compareAndSet keeps only the first error when both tracks fail.
                    failure.compareAndSet(null, error)
                    Log.e(TAG, "video capture stopped", error)
                }
            }
            val audioThread = if (audioUrl != null && audioBase != null && audioOut != null && audioInitial != null) {
                thread(name = "hls-audio") {
                    try {
                        audioSegments = captureRendition(
                            audioUrl, audioBase, headers, audioOut, File(scratchRoot, "audio"),
                            activeFromCaller, audioInitial, commonStart,
                            onPassComplete = { _, _, _ -> },
                        )
                    } catch (error: Throwable) {
                        failure.compareAndSet(null, error)
                        Log.e(TAG, "audio capture stopped", error)
                    }
                }
            } else {
                null
            }
            videoThread.join()
            audioThread?.join()
        } catch (error: Throwable) {
            runCatching { videoOut.close() }
            runCatching { audioOut?.close() }
            scratchRoot.deleteRecursively()
            throw error
        }

        runCatching { videoOut.close() }
        runCatching { audioOut?.close() }
        scratchRoot.deleteRecursively()
        Log.i(TAG, "capture video=${videoSegments}seg audio=${audioSegments}seg commonSeq=$commonStart")

        // Any track failure discards both files, even when one track recorded data.
        failure.get()?.let { error ->
            videoTmp.delete()
            audioTmp.delete()
            throw CaptureException(error.message ?: "The HLS capture pipeline stopped unexpectedly", error)
        }
        // A capture that ended without any video bytes deletes both files and throws.
        if (videoSegments == 0 || !videoTmp.exists() || videoTmp.length() == 0L) {
            videoTmp.delete(); audioTmp.delete()
            throw failure.get()?.let { error ->
                CaptureException(error.message ?: "No complete video segment arrived; keep recording for at least 10 seconds", error)
            } ?: CaptureException("No complete video segment arrived; keep recording for at least 10 seconds")
        }
        // Audio is returned only when an audio rendition existed and at least one audio segment
        // produced bytes; otherwise it is null and the audio temp file is left on disk.
        return Result(
            video = videoTmp,
            audio = audioTmp.takeIf { audioUrl != null && audioSegments > 0 && it.length() > 0L },
        )
    }
}
