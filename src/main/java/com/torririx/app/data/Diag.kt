package com.torririx.app.data

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.text.format.DateFormat
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Opt-in diagnostics. Rewrite results (including failures) are captured locally
 * so a vanishing rewrite can be debugged. Events only leave the device when
 * auto-send is turned on or when a send is explicitly requested; otherwise they
 * stay local and can be shared manually as text.
 *
 * Event fields carry only metadata (outcome, provider, model, http code, ms,
 * lengths, error). The input/output message text is never placed in an event.
 */
internal object Diag {
    private const val PREFS = "torririx_diag"
    private const val KEY_EVENTS = "events"
    private const val KEY_AUTOSEND = "autosend"
    private const val KEY_INSTALL = "install_id"
    /**
     * Only the newest MAX events are kept; append drops older ones.
     */
    private const val MAX = 20
    private const val DIAG_URL = "https://reports.example/api/diag"
    private const val REPORT_URL = "https://reports.example/api/report"
    /**
     * 30 minutes in milliseconds: 30 × 60 × 1000 = 1,800,000.
     */
    private const val REPORT_WINDOW_MS = 30L * 60 * 1000

    private var prefs: SharedPreferences? = null
    private var appContext: Context? = null
    /**
     * Built on first use. The 8-second callTimeout limits the whole call, connect through body,
     * for both the diagnostics upload and the report.
     */
    private val http: OkHttpClient by lazy { OkHttpClient.Builder().callTimeout(8, TimeUnit.SECONDS).build() }
    private val mediaType = "application/json; charset=utf-8".toMediaType()
    private val lock = Any()

    // Volatile (NOT persisted): the most recent AI output, held only long
    // enough to honor an explicit "report last AI output" action.
    @Volatile private var lastAiOutput: String = ""
    @Volatile private var lastAiProvider: String = ""
    @Volatile private var lastAiModel: String = ""
    @Volatile private var lastAiOutputAt: Long = 0L

    fun init(context: Context) {
        // Repeat calls are ignored, so the first context wins. Only the application context is
        // kept, so no Activity is held past its lifetime.
        if (prefs != null) return
        appContext = context.applicationContext
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    fun autoSend(): Boolean = prefs?.getBoolean(KEY_AUTOSEND, false) ?: false
    fun setAutoSend(value: Boolean) { prefs?.edit()?.putBoolean(KEY_AUTOSEND, value)?.apply() }

    /** Short random id for this install, generated once and then kept. */
    fun installId(): String {
        // Before init this returns "?" and stores nothing.
        val p = prefs ?: return "?"
        p.getString(KEY_INSTALL, null)?.takeIf { it.isNotBlank() }?.let { return it }
        // The first 8 characters of a random UUID string.
        val fresh = UUID.randomUUID().toString().take(8)
        p.edit().putString(KEY_INSTALL, fresh).apply()
        return fresh
    }

    /**
     * Record a rewrite result and, if auto-send is on, transmit it.
     * @param outcome "ok" for a successful rewrite, anything else counts as an error.
     * @param reason a short label for the outcome.
     */
    fun rewrite(
        outcome: String,
        reason: String,
        provider: String? = null,
        model: String? = null,
        http: Int = 0,
        ms: Long = 0L,
        tier: String? = null,
        tries: Int = 0,
        fallback: Boolean = false,
        inLen: Int = -1,
        outLen: Int = -1,
        err: String? = null,
    ) {
        // Before init nothing is recorded or sent.
        if (prefs == null) return
        val e = JSONObject().apply {
            put("t", System.currentTimeMillis())
            put("o", outcome)
            put("r", reason)
            if (!provider.isNullOrBlank()) put("prv", provider)
            if (!model.isNullOrBlank()) put("mdl", model)
            // Zero or negative values mean "not known" and are left out. Lengths default to -1, so
            // a real length of 0 is still recorded.
            if (http != 0) put("http", http)
            if (ms > 0) put("ms", ms)
            if (!tier.isNullOrBlank()) put("tier", tier)
            if (tries > 0) put("try", tries)
            if (fallback) put("fb", true)
            if (inLen >= 0) put("il", inLen)
            if (outLen >= 0) put("ol", outLen)
            // Error text is capped at 160 characters.
            if (!err.isNullOrBlank()) put("err", err.take(160))
            put("net", netType())
        }
        append(e)
        // The event is stored locally first. Upload happens only when auto-send is on.
        if (autoSend()) send(e)
    }

    private fun append(e: JSONObject) {
        synchronized(lock) {
            // The lock keeps concurrent appends from overwriting each other's read-modify-write.
            // Unparseable stored data resets to an empty list, dropping the old events.
            val arr = try { JSONArray(prefs?.getString(KEY_EVENTS, "[]")) } catch (_: Throwable) { JSONArray() }
            arr.put(e)
            // Keep the last MAX entries. With 21 entries, start is 1 and indexes 1..20 remain. At
            // or below MAX, start is 0.
            val start = (arr.length() - MAX).coerceAtLeast(0)
            val trimmed = JSONArray()
            for (i in start until arr.length()) trimmed.put(arr.get(i))
            prefs?.edit()?.putString(KEY_EVENTS, trimmed.toString())?.apply()
        }
    }

    /** Most-recent-first lines for a diagnostics view. */
    fun recentLines(): List<String> {
        val arr = try { JSONArray(prefs?.getString(KEY_EVENTS, "[]") ?: "[]") } catch (_: Throwable) { JSONArray() }
        val out = ArrayList<String>(arr.length())
        // Stored order is oldest first, so walk backwards for newest first. Entries that aren't
        // objects are skipped.
        for (i in arr.length() - 1 downTo 0) {
            val e = arr.optJSONObject(i) ?: continue
            out.add(formatLine(e))
        }
        return out
    }

    /**
     * Unparseable stored data counts as 0.
     */
    fun count(): Int = try { JSONArray(prefs?.getString(KEY_EVENTS, "[]") ?: "[]").length() } catch (_: Throwable) { 0 }
    fun clear() { prefs?.edit()?.remove(KEY_EVENTS)?.apply() }

    // ---- Explicit "Report last AI output" action ----

    /** Keeps the latest AI output in memory for a possible report. */
    fun rememberAiOutput(output: String, provider: String?, model: String?) {
        // Held only in memory. Output is clamped to 4000 characters, provider to 20 and model to
        // 40.
        lastAiOutput = output.take(4000) // clamp in memory
        lastAiProvider = provider.orEmpty().take(20)
        lastAiModel = model.orEmpty().take(40)
        lastAiOutputAt = System.currentTimeMillis()
    }

    /** True only while an in-memory AI output is still inside the 30-minute window. */
    fun hasReportableAiOutput(): Boolean =
        lastAiOutput.isNotBlank() && System.currentTimeMillis() - lastAiOutputAt <= REPORT_WINDOW_MS

    /**
     * Send the retained AI output the user chose to report.
     * @return null on success, or a user-facing error string on failure.
     */
    suspend fun reportLastAiOutput(): String? = withContext(Dispatchers.IO) {
        if (!hasReportableAiOutput()) return@withContext "There is no recent AI output to report."
        // Snapshot the output so the clear below only happens if no newer output was remembered
        // while the upload ran.
        val output = lastAiOutput
        val body = JSONObject().apply {
            put("kind", "ai_output")
            put("platform", "android")
            put("output", output)
            put("provider", lastAiProvider)
            put("model", lastAiModel)
        }.toString()
        try {
            val request = Request.Builder().url(REPORT_URL)
                .post(body.toRequestBody(mediaType)).build()
            // execute() blocks, which is why this runs on Dispatchers.IO. On a non-2xx response
            // the output is kept, so the user can retry.
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext "Couldn't send the report. Please try again."
            }
            // Report each output once; a second tap then finds no eligible output.
            if (lastAiOutput == output) {
                lastAiOutput = ""
                lastAiProvider = ""
                lastAiModel = ""
                lastAiOutputAt = 0L
            }
            // Null means success to the caller.
            null
        } catch (_: Exception) {
            "Couldn't send the report. Please try again."
        }
    }

    // ---- Manual share (works whether or not auto-send is enabled) ----

    /** Send the most recent stored event. */
    fun sendLast() {
        val arr = try { JSONArray(prefs?.getString(KEY_EVENTS, "[]") ?: "[]") } catch (_: Throwable) { JSONArray() }
        if (arr.length() == 0) return
        // The last array element is the newest event.
        send(arr.optJSONObject(arr.length() - 1) ?: return)
    }

    /** A readable text bundle of this install plus recent events, for the share sheet. */
    fun snapshotText(): String {
        val header = buildString {
            append("TorriRix diagnostics\n")
            append("id ").append(installId()).append(" | v").append(appVersion())
            append(" | Android ").append(Build.VERSION.SDK_INT)
            append(" | ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
        }
        val arr = prefs?.let {
            try { JSONArray(it.getString(KEY_EVENTS, "[]")) } catch (_: Throwable) { JSONArray() }
        } ?: JSONArray()
        val body = buildString {
            // Unlike recentLines, the share text lists events oldest first.
            for (i in 0 until arr.length()) {
                val e = arr.optJSONObject(i) ?: continue
                append(formatLine(e)).append('\n')
            }
            if (arr.length() == 0) append("(no events yet: trigger a rewrite, then reopen this)\n")
        }
        return "$header\n\n$body"
    }

    private fun formatLine(e: JSONObject): String {
        // An event with no "t" formats as time 0.
        val time = DateFormat.format("MM-dd HH:mm:ss", e.optLong("t")).toString()
        return buildString {
            append(time).append("  ")
            // Any outcome other than "ok" is shown as ERR.
            append(if (e.optString("o") == "ok") "OK  " else "ERR ")
            append(e.optString("r"))
            val prv = e.optString("prv")
            if (prv.isNotBlank()) append(" | ").append(prv)
            val mdl = e.optString("mdl")
            // The "gemini-" prefix is dropped to keep lines short.
            if (mdl.isNotBlank()) append(" ").append(mdl.removePrefix("gemini-"))
            if (e.has("http")) append(" | ").append(e.optInt("http"))
            if (e.has("ms")) append(" | ").append(e.optLong("ms")).append("ms")
            if (e.has("il")) append(" | in").append(e.optInt("il"))
            val tier = e.optString("tier")
            if (tier.isNotBlank()) append(" | ").append(tier)
            if (e.optBoolean("fb")) append(" | fallback")
            val net = e.optString("net")
            // "?" means the network type couldn't be read, so it is not shown.
            if (net.isNotBlank() && net != "?") append(" | ").append(net)
            val errText = e.optString("err")
            if (errText.isNotBlank()) append("  << ").append(errText).append(" >>")
        }
    }

    private fun appVersion(): String {
        val ctx = appContext ?: return "?"
        return runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: "?"
    }

    private fun netType(): String {
        val ctx = appContext ?: return "?"
        return runCatching {
            // These returns leave netType itself, since runCatching is inline. "none" means no
            // active network.
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "?"
            val net = cm.activeNetwork ?: return "none"
            val caps = cm.getNetworkCapabilities(net) ?: return "?"
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "eth"
                else -> "other"
            }
        }.getOrDefault("?")
    }

    /** Fire-and-forget upload. Metadata only; never throws or blocks the caller. */
    private fun send(e: JSONObject) {
        // Before init nothing is sent.
        val ctx = appContext ?: return
        // Any exception while building the request is swallowed, so the caller never sees one.
        runCatching {
            val vc = runCatching {
                val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                // longVersionCode exists from API 28 (P). Older releases only have the int
                // versionCode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
            }.getOrDefault(0L)
            val body = JSONObject().apply {
                put("id", installId())
                put("v", appVersion())
                put("vc", vc)
                put("api", Build.VERSION.SDK_INT)
                put("dev", Build.MANUFACTURER + " " + Build.MODEL)
                put("e", e)
            }.toString()
            val req = Request.Builder().url(DIAG_URL)
                .post(body.toRequestBody(mediaType)).build()
            // Asynchronous, so the caller never blocks. The response is closed to release its
            // connection, and failures are ignored.
            http.newCall(req).enqueue(object : Callback {
                override fun onFailure(call: Call, ex: IOException) { /* best effort */ }
                override fun onResponse(call: Call, resp: Response) { resp.close() }
            })
        }
    }
}
