package com.tordara.tv.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Lightweight wrapper around the force-update endpoint. Single-shot call,
 * no caching.
 *
 * Semantics:
 *  - `isEnabled == false`              → never block, all comparisons skipped.
 *  - `compareVersions(current, minSupportedVersion) < 0` → MANDATORY update.
 *  - else `showLatestBanner && compareVersions(current, latestVersion) < 0`
 *                                       → soft update.
 *  - any other case                     → no update.
 *
 * Network failures are non-fatal: when the call throws or the response
 * is malformed, the service returns a non-blocking default
 * (mustUpdate = false, softUpdate = false).
 */
object ForceUpdateService {

    private const val ENDPOINT =
        "https://tvapp.example/api/tvapp/forceupdate"

    /** Store URL used when none is supplied. */
    private const val DEFAULT_STORE_URL = "https://tvapp.example"

    private const val TAG = "ForceUpdate"

    /**
     * Decision returned to the caller. Both flags are computed from the
     * same payload+currentVersion pair so they cannot disagree.
     *
     *  - [mustUpdate]   → mandatory update.
     *  - [softUpdate]   → optional update.
     *  - [latestMessage] / [title] / [message] → copy to render.
     *  - [storeUrl]     → URL opened to update.
     */
    data class Decision(
        val mustUpdate: Boolean,
        val softUpdate: Boolean,
        val storeUrl: String,
        val latestMessage: String = "",
        val title: String = "Update Required",
        val message: String =
            "A newer version of NIMBUS SCREEN is required. Tap Update now to download it from our official website.",
    )

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Calls the endpoint and returns a [Decision]. Never throws —
     * returns the no-update default on any failure.
     */
    suspend fun check(currentVersion: String): Decision = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url(endpoint(ENDPOINT)).get().build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    return@withContext Decision(
                        mustUpdate = false,
                        softUpdate = false,
                        storeUrl = DEFAULT_STORE_URL,
                    )
                }
                val raw = resp.body?.string()?.trim() ?: ""
                if (!raw.startsWith("{")) {
                    // Non-JSON body: never block.
                    return@withContext Decision(
                        mustUpdate = false,
                        softUpdate = false,
                        storeUrl = DEFAULT_STORE_URL,
                    )
                }
                val data = JSONObject(raw)

                val isEnabled = data.optBoolean("isEnabled", true)
                val storeUrl = data.optString("storeUrl").ifBlank { DEFAULT_STORE_URL }
                val minSupported = data.optString("minSupportedVersion", "0.0.0")
                val latestVersion = data.optString("latestVersion", "0.0.0")
                val showBanner = data.optBoolean("showLatestBanner", true)
                val latestMessage = data.optString("latestMessage")
                    .ifBlank { "A new version of NIMBUS SCREEN is available." }
                val title = data.optString("title").ifBlank { "Update Required" }
                val message = data.optString("message").ifBlank {
                    "A newer version of NIMBUS SCREEN is required. Tap Update now to download it from our official website."
                }

                val mandatory = isEnabled && compareVersions(currentVersion, minSupported) < 0
                // Soft update only when there is no mandatory update
                // and the banner is enabled.
                val soft = isEnabled &&
                    showBanner &&
                    !mandatory &&
                    compareVersions(currentVersion, latestVersion) < 0

                Decision(
                    mustUpdate = mandatory,
                    softUpdate = soft,
                    storeUrl = storeUrl,
                    latestMessage = latestMessage,
                    title = title,
                    message = message,
                )
            }
        }.getOrElse { e ->
            Log.w(TAG, "check failed: ${e.message}")
            Decision(
                mustUpdate = false,
                softUpdate = false,
                storeUrl = DEFAULT_STORE_URL,
            )
        }
    }

    /** Opens [storeUrl] (or the default store URL when blank) in a new task. */
    fun openStore(context: Context, storeUrl: String) {
        val url = storeUrl.ifBlank { DEFAULT_STORE_URL }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        runCatching { context.startActivity(intent) }.onFailure {
            Log.w(TAG, "openStore failed: ${it.message}")
        }
    }

    /**
     * Compares numeric version components. Returns -1 / 0 / 1 for a < / == / > b.
     * Non-numeric components are skipped; missing components count as 0.
     */
    private fun compareVersions(a: String, b: String): Int {
        val aParts = a.split('.', '-').mapNotNull { it.toIntOrNull() }
        val bParts = b.split('.', '-').mapNotNull { it.toIntOrNull() }
        val n = max(aParts.size, bParts.size)
        for (i in 0 until n) {
            val av = aParts.getOrElse(i) { 0 }
            val bv = bParts.getOrElse(i) { 0 }
            if (av != bv) return av.compareTo(bv)
        }
        return 0
    }
}
