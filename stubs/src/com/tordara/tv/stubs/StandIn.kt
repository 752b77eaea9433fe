/*
 * Stand-in for the app's backend servers (stream API, force update, install tracking, IP lookup and the
 * HLS origin), for tests and local runs. It binds 127.0.0.1 on a free port, points the app at itself
 * through the system property `tordara.server`, serves its answers from the files in stubs/data/ and
 * logs every request. Run `main` to keep one up for a local run (optional port argument).
 */
package com.tordara.tv.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object StandIn {
    data class Request(val method: String, val path: String, val query: String?, val headers: Map<String, String>, val body: String)

    private class Answer(val status: Int, val body: ByteArray, val type: String)

    private var server: HttpServer? = null
    private var startedAt = 0L
    private val log = ArrayList<Request>()
    private val overrides = ConcurrentHashMap<String, Pair<Int, String>>()
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    /** Where the data files are: the system property `standin.data`, else stubs/data under the working dir. */
    private val dataDir: File
        get() = System.getProperty("standin.data")?.let(::File) ?: File("stubs/data")

    val origin: String get() = start()

    @Synchronized
    fun start(): String {
        server?.let { return "http://127.0.0.1:${it.address.port}" }
        val port = System.getProperty("standin.port")?.toIntOrNull() ?: 0
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex ->
            runCatching { handle(ex) }.onFailure { it.printStackTrace(); runCatching { send(ex, 500, "$it".toByteArray()) } }
            ex.close()
        }
        // Daemon threads: a test JVM ends without stopping the server. The dispatcher thread takes
        // its daemon flag from the thread that starts the server.
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
        startedAt = System.currentTimeMillis()
        Thread { s.start() }.apply { isDaemon = true; start(); join() }
        server = s
        val o = "http://127.0.0.1:${s.address.port}"
        System.setProperty("tordara.server", o)
        return o
    }

    fun requests(): List<Request> = synchronized(log) { log.toList() }

    fun clearLog() = synchronized(log) { log.clear() }

    fun override(path: String, status: Int, body: String = "") { overrides[path] = status to body }

    fun reset() { overrides.clear(); clearLog() }

    @JvmStatic
    fun main(args: Array<String>) {
        args.firstOrNull()?.let { System.setProperty("standin.port", it) }
        println("stand-in at ${start()}")
        Thread.currentThread().join()
    }

    private fun handle(ex: HttpExchange) {
        val method = ex.requestMethod
        val path = ex.requestURI.rawPath
        val headers = ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(", ") }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val req = Request(method, path, ex.requestURI.rawQuery, headers, body)
        synchronized(log) { log += req }
        println("[stand-in] $method ${ex.requestURI} headers=$headers body=$body")

        val forced = overrides[path]
        val answer = if (forced != null) {
            Answer(forced.first, forced.second.toByteArray(), if (forced.second.trimStart().startsWith("{")) JSON else "text/plain")
        } else {
            route(method, path) ?: Answer(404, "Not found".toByteArray(), "text/plain")
        }
        ex.responseHeaders.add("Content-Type", answer.type)
        if (answer.type == TS) sendRange(ex, answer.body, headers["range"]) else send(ex, answer.status, answer.body)
    }

    private fun route(method: String, path: String): Answer? {
        val parts = path.trim('/').split('/')
        return when {
            method == "GET" && path == "/api/stream/feed" -> json(feed())
            method == "GET" && path == "/api/stream/matches" -> json(data("matches.json"))
            method == "GET" && parts.size == 4 && path.startsWith("/api/stream/matches/") -> json(match(parts[3]))
            method == "GET" && parts.size == 5 && parts[2] == "channel" && parts[4] == "play" -> json(play(parts[3]))
            method == "GET" && path == "/api/stream/ad/next" -> json(data("ad.json"))
            method == "POST" && parts.size == 5 && parts[2] == "ad" && parts[4] == "click" ->
                if (data("ad.json").asJsonObject["ad"]?.asJsonObject?.get("id")?.asString == parts[3]) ok()
                else Answer(404, """{"success":false,"message":"Ad not found"}""".toByteArray(), JSON)
            method == "POST" && path == "/api/stream/heartbeat" -> ok()
            method == "GET" && path == "/api/tvapp/forceupdate" -> json(data("forceupdate.json"))
            method == "POST" && path == "/api/app/track-install" -> ok()
            method == "GET" && path == "/json/" -> json(data("geo.json"))
            method == "GET" && path == "/img/logo.png" -> Answer(200, File(dataDir, "logo.png").readBytes(), "image/png")
            method == "GET" && parts.firstOrNull() == "hls" -> hls(parts.drop(1))
            else -> null
        }
    }

    /** The feed file, with the matches not yet over as its live matches unless it lists its own. */
    private fun feed(): JsonObject {
        val feed = data("feed.json").asJsonObject
        if (!feed.has("liveMatches")) {
            val open = JsonArray()
            matches().filter { it["phase"]?.asString != "result" }.forEach(open::add)
            feed.add("liveMatches", open)
        }
        return feed
    }

    private fun matches(): List<JsonObject> = data("matches.json").asJsonObject["matches"].asJsonArray.map { it.asJsonObject }

    private fun match(id: String): JsonObject {
        val m = matches().firstOrNull { it["id"].asString == id }
            ?: return result(false, "Match not found")
        return result(true, "").apply { add("match", m) }
    }

    /** A feed channel merged with the defaults ("*") and its own entry of channels.json. */
    private fun play(id: String): JsonObject {
        val channel = feed()["categories"].asJsonArray.flatMap { it.asJsonObject["channels"].asJsonArray }
            .map { it.asJsonObject }.firstOrNull { it["id"].asString == id }
            ?: return result(false, "Channel not found")
        if (channel["isLive"]?.asBoolean == false) return result(false, "This channel is offline")
        val streams = data("channels.json").asJsonObject
        val out = JsonObject()
        out.addProperty("id", id)
        out.addProperty("name", channel["name"].asString)
        out.addProperty("streamType", channel["streamType"]?.asString ?: "hls")
        out.addProperty("isLive", true)
        for (key in listOf("*", id)) streams[key]?.asJsonObject?.entrySet()?.forEach { (k, v) -> out.add(k, v) }
        return result(true, "").apply { add("channel", out) }
    }

    /**
     * /hls/ad.m3u8 is data/ad.m3u8 and /hls/{name}/master.m3u8 is data/hls/{name}.m3u8. Its media
     * playlists are live windows made here, served only when the master names them; segments
     * v/{seq}.ts, a/{seq}.ts and ad/{n}.ts are the video-only, audio-only and muxed files.
     */
    private fun hls(p: List<String>): Answer? {
        if (p == listOf("ad.m3u8")) return playlist(File(dataDir, "ad.m3u8").readText())
        if (p.size == 2 && p[0] == "ad" && p[1].endsWith(".ts")) return segment("av.ts", p[1])
        val master = File(dataDir, "hls/${p.firstOrNull()}.m3u8").takeIf { p.size >= 2 && it.isFile }?.readText() ?: return null
        val kind = if (p.size == 3) p[1] else null
        return when {
            p.size == 2 && p[1] == "master.m3u8" -> playlist(master)
            p.size == 2 && p[1].endsWith(".m3u8") && master.lines().any { it.trim() == p[1] || it.contains("URI=\"${p[1]}\"") } ->
                playlist(window(if (p[1].startsWith("audio")) "a" else "v"))
            kind == "v" -> segment("video.ts", p[2])
            kind == "a" && master.contains("TYPE=AUDIO") -> segment("audio.ts", p[2])
            else -> null
        }
    }

    /** The live window: 4 segments of 2 s; the first is (seconds since start) / 2, so it moves every 2 s. */
    private fun window(dir: String): String {
        val first = (System.currentTimeMillis() - startedAt) / 1000 / 2
        return buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:$first\n")
            for (seq in first until first + 4) append("#EXTINF:2.0,\n$dir/$seq.ts\n")
        }
    }

    /** Segment {seq}.ts: the 2 s file moved to start at seq * 2 s, so the segments make one timeline. */
    private fun segment(file: String, name: String): Answer? =
        name.removeSuffix(".ts").toLongOrNull()?.takeIf { it >= 0 && name.endsWith(".ts") }
            ?.let { Answer(200, shift(File(dataDir, file).readBytes(), it * 2 * 90_000), TS) }

    /** Adds [ticks] (90 kHz) to every PCR, PTS and DTS of an MPEG-TS, modulo 2^33. */
    private fun shift(ts: ByteArray, ticks: Long): ByteArray {
        fun u(i: Int) = ts[i].toLong() and 0xff
        for (p in 0..ts.size - 188 step 188) {
            if (u(p) != 0x47L) continue
            val control = (u(p + 3) shr 4).toInt()
            var i = p + 4
            if (control and 2 != 0) {
                // Adaptation field: PCR base is 33 bits over 4 bytes and the top bit of the fifth.
                if (u(i) > 0 && u(i + 1) and 0x10 != 0L) {
                    val base = ((u(i + 2) shl 25) or (u(i + 3) shl 17) or (u(i + 4) shl 9) or (u(i + 5) shl 1) or (u(i + 6) shr 7)) + ticks
                    for (k in 0..3) ts[i + 2 + k] = (base shr (25 - 8 * k)).toByte()
                    ts[i + 6] = (((base and 1) shl 7) or (u(i + 6) and 0x7f)).toByte()
                }
                i += 1 + u(i).toInt()
            }
            // A PES start: PTS at header byte 9 and DTS at 14, as flagged in byte 7.
            if (u(p + 1) and 0x40 == 0L || control and 1 == 0 || i + 19 > p + 188) continue
            if (u(i) != 0L || u(i + 1) != 0L || u(i + 2) != 1L) continue
            for ((flag, at) in listOf(0x80 to i + 9, 0x40 to i + 14)) {
                if (u(i + 7).toInt() and flag == 0) continue
                val v = (((u(at) shr 1) and 7) shl 30 or (u(at + 1) shl 22) or ((u(at + 2) shr 1) shl 15) or
                    (u(at + 3) shl 7) or (u(at + 4) shr 1)) + ticks
                ts[at] = ((u(at) and 0xf1) or ((v shr 29) and 0x0e)).toByte()
                ts[at + 1] = (v shr 22).toByte()
                ts[at + 2] = ((v shr 14) or 1).toByte()
                ts[at + 3] = (v shr 7).toByte()
                ts[at + 4] = ((v shl 1) or 1).toByte()
            }
        }
        return ts
    }

    /** Serves a segment whole, or from `Range: bytes=N-` / `bytes=N-M` with 206 and Content-Range. */
    private fun sendRange(ex: HttpExchange, bytes: ByteArray, range: String?) {
        val m = range?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        if (m == null) return send(ex, 200, bytes)
        val from = m.groupValues[1].toLong()
        if (from >= bytes.size) {
            ex.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
            return send(ex, 416, ByteArray(0))
        }
        val to = (m.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE).coerceAtMost(bytes.size - 1L)
        ex.responseHeaders.add("Content-Range", "bytes $from-$to/${bytes.size}")
        send(ex, 206, bytes.copyOfRange(from.toInt(), to.toInt() + 1))
    }

    private fun send(ex: HttpExchange, status: Int, body: ByteArray) {
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    /** A data file with {origin} and {now+S} / {now-S} (an ISO instant S seconds from now) filled in. */
    private fun data(name: String): JsonElement {
        val now = System.currentTimeMillis() / 1000
        val text = File(dataDir, name).readText().replace("{origin}", origin)
            .replace(Regex("\\{now([+-]\\d+)\\}")) { Instant.ofEpochSecond(now + it.groupValues[1].toLong()).toString() }
        return JsonParser.parseString(text)
    }

    private fun result(success: Boolean, message: String) =
        JsonObject().apply { addProperty("success", success); addProperty("message", message) }

    private fun json(body: JsonElement) = Answer(200, gson.toJson(body).toByteArray(), JSON)
    private fun ok() = Answer(200, """{"success":true}""".toByteArray(), JSON)
    private fun playlist(text: String) = Answer(200, text.toByteArray(), "application/vnd.apple.mpegurl")

    private const val JSON = "application/json; charset=utf-8"
    private const val TS = "video/mp2t"
}
