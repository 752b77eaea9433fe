package com.tordara.tv.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Install tracking: posts a device/app payload, together with an IP-based
 * country/city lookup, to the tracking endpoint.
 *
 * If the location lookup fails, country and city fall back to "Unknown".
 * Tracking is best-effort: a failure is logged and swallowed.
 */
object TrackingService {
    private const val ENDPOINT = "https://tracking.example/api/app/track-install"
    private const val IP_API = "https://ipapi.co/json/"
    private const val TAG = "TrackingService"

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later calls. IO suits
     * the blocking network calls and Tasks.await in send().
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /** Fire-and-forget; failures are only logged. */
    fun trackAppInstall(context: Context) {
        // Only the application context reaches the coroutine, so a passed-in Activity is not held
        // while requests run.
        val ctx = context.applicationContext
        scope.launch {
            // Any exception from send, including getPackageInfo or a network error, ends here. It
            // is logged and never retried.
            runCatching { send(ctx) }
                .onFailure { Log.w(TAG, "tracking failed: ${it.message}") }
        }
    }

    private fun send(context: Context) {
        // 1) Location (best-effort, "Unknown" on failure).
        val (country, city) = fetchLocation()

        // 2) Build the snake_case payload. The device name maps known model
        //    codes to marketing names.
        val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
        // Blank or missing operator names become "Unknown". The same value fills both network_type
        // and isp.
        val networkName = runCatching {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)
                ?.networkOperatorName
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: "Unknown"

        val payload = JSONObject().apply {
            put("device_id", deviceId(context))
            put("app_name", "TORDARA TV")
            put("app_version", pkg.versionName ?: "0")
            put("platform", "android")
            put("system_version", Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString())
            put("device_model", Build.MODEL ?: "Unknown")
            put("device_name", deviceName())
            put("manufacturer", Build.MANUFACTURER ?: "Unknown")
            put("country", country)
            put("city", city)
            put("timezone", TimeZone.getDefault().id)
            put("language", Locale.getDefault().language.ifBlank { "en" })
            put("network_type", networkName)
            put("isp", networkName)
            // A zero install or update time is sent as JSON null rather than 0.
            put("first_install_time_local", if (pkg.firstInstallTime > 0) pkg.firstInstallTime else JSONObject.NULL)
            put("last_update_time_local", if (pkg.lastUpdateTime > 0) pkg.lastUpdateTime else JSONObject.NULL)
            // FCM device token, if available. Blocks up to 10 s on the
            // background coroutine.
            fcmToken().takeIf { it.isNotBlank() }?.let { put("fcm_token", it) }
        }

        val req = Request.Builder()
            .url(endpoint(ENDPOINT))
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // use() closes the response. A non-2xx status is only logged.
        client.newCall(req).execute().use { resp ->
            if (resp.isSuccessful) Log.i(TAG, "tracking sent")
            else Log.w(TAG, "tracking HTTP ${resp.code}")
        }
    }

    /** Current FCM registration token, or empty. Waits at most 10 s. */
    private fun fcmToken(): String = runCatching {
        // Tasks.await blocks and must not run on the main thread. Here it runs on the IO scope. A
        // timeout or failure yields "".
        Tasks.await(FirebaseMessaging.getInstance().token, 10, TimeUnit.SECONDS)
    }.getOrNull().orEmpty()

    /** IP geolocation lookup; returns ("Unknown","Unknown") on any failure. */
    private fun fetchLocation(): Pair<String, String> = runCatching {
        val req = Request.Builder().url(endpoint(IP_API)).get().build()
        client.newCall(req).execute().use { resp ->
            val body = if (resp.isSuccessful) resp.body?.string()?.trim().orEmpty() else ""
            // An empty, failed or non-object body gives "Unknown" before JSONObject parsing is
            // attempted.
            if (!body.startsWith("{")) return@runCatching "Unknown" to "Unknown"
            val j = JSONObject(body)
            // A JSON body carrying an "error" key is treated like a failed lookup.
            if (j.has("error")) return@runCatching "Unknown" to "Unknown"
            // A blank or missing country_name falls back to the country field.
            val c = j.optString("country_name").ifBlank { j.optString("country", "Unknown") }
            val cy = j.optString("city", "Unknown")
            c to cy
        }
    }.getOrDefault("Unknown" to "Unknown")

    /** The Settings.Secure ANDROID_ID, or "unknown" if unavailable or blank. */
    fun deviceId(context: Context): String = runCatching {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }.getOrNull().orEmpty().ifBlank { "unknown" }

    /** Capitalised manufacturer + marketing name (or raw model), deduped if the
     *  model already starts with the manufacturer name. */
    private fun deviceName(): String {
        val mfr = (Build.MANUFACTURER ?: "").trim()
            .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
        val model = (Build.MODEL ?: "").trim()
        // The lookup is case-insensitive on the model. For example, "samsung" with "sm-s931b"
        // becomes "Samsung Galaxy S25".
        val resolved = MARKETING_NAMES[model.uppercase()] ?: model
        return when {
            resolved.isEmpty() -> mfr.ifEmpty { "Unknown" }
            mfr.isEmpty() -> resolved
            // If the name already starts with the manufacturer, it is not prefixed twice, so
            // "Samsung X" stays "Samsung X".
            resolved.startsWith(mfr, ignoreCase = true) -> resolved
            else -> "$mfr $resolved"
        }
    }

    /** Known Samsung model codes mapped to marketing names; any other model
     *  passes through unchanged. */
    private val MARKETING_NAMES: Map<String, String> = mapOf(
        "SM-S931B" to "Galaxy S25",
        "SM-S938B" to "Galaxy S25 Ultra",
        "SM-S921B" to "Galaxy S24",
        "SM-S928B" to "Galaxy S24 Ultra",
        "SM-S911B" to "Galaxy S23",
        "SM-S918B" to "Galaxy S23 Ultra",
        "SM-S901B" to "Galaxy S22",
        "SM-S908B" to "Galaxy S22 Ultra",
        "SM-A556B" to "Galaxy A55",
        "SM-A546B" to "Galaxy A54",
        "SM-A356B" to "Galaxy A35",
    )
}
