/*
 * Manages whether this app reports measurement events and keeps the server in step with the user's
 * choice. initialize loads the stored consent, then in the background pushes queued opt-outs, asks
 * the backend whether reporting is enabled and may turn it on once by default. setEnabled
 * registers a new measurement id or revokes the current one, and foreground and registration send
 * deduplicated events through record. Every network call goes through post, which blocks and so
 * runs only on the IO dispatcher. Pending revocations must be flushed before any new opt-in or
 * event is sent.
 */
package com.torririx.app.data

import android.content.Context
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * AppMeasurement
 * ────────────────────────────────────────────────────────────────
 * Coordinates Android app-measurement consent, configuration, revocations and event reporting.
 * Events are only sent while measurement consent is granted and the backend reports it as configured.
 */
object AppMeasurement {
    const val disclosure = "TorriRix shares installation, activity and sign-in events, device information and verified purchases with Meta to measure Facebook ads. A hashed email and account identifier help match activity and purchases after sign-in. Your writing, prompts and API keys are never shared. You can turn this off anytime."

    /**
     * SupervisorJob keeps one failed background task from cancelling the others launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Bounds each whole request, including reading the body, to 15 seconds.
     */
    private val client = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
    private val revocationLock = Mutex()
    private val preferenceLock = Mutex()
    /**
     * Each setEnabled call increments this, so an opt-in that finishes after a newer choice can
     * tell it has been superseded.
     */
    private val choiceRevision = AtomicLong()
    /**
     * Stays false until the config request succeeds with the expected values, and no event is
     * recorded while it is false.
     */
    private val configuredState = MutableStateFlow(false)
    val configured: StateFlow<Boolean> = configuredState.asStateFlow()
    private val consentState = MutableStateFlow(false)
    val consent: StateFlow<Boolean> = consentState.asStateFlow()
    /**
     * Remains null until initialize runs, and record returns early while it is null.
     */
    private var application: Context? = null

    fun initialize(context: Context) {
        application = context.applicationContext
        Store.resetPrelaunchMeasurementChoice()
        Store.prepareMeasurementInstallation(
            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        )
        // The consent state is loaded synchronously so collectors see the stored choice before any
        // network work finishes.
        consentState.value = Store.measurementConsent()
        scope.launch {
            flushRevocations()
            runCatching {
                val configuration = post("config", null)
                // If the request throws, runCatching leaves the state false, so nothing is sent
                // during this launch.
                configuredState.value = configuration.optBoolean("androidEnabled") &&
                    configuration.optString("preferencesVersion") == "2026-11-22-matching"
            }
            // The default opt-in only happens for a user who has neither consented nor seen the
            // prompt. setEnabled checks this again under automatic.
            if (configuredState.value && !Store.measurementConsent() && !Store.measurementPromptSeen()) {
                setEnabled(true, automatic = true)
            }
            if (consent.value) foreground()
        }
    }

    /**
     * Returns null when consent is off or the stored id is blank, even if an id is still stored.
     */
    fun measurementId(): String? = Store.measurementId().takeIf { Store.measurementConsent() && it.isNotBlank() }

    /**
     * A null body makes the request a GET. Any non-2xx status throws, so callers treat every
     * failure through their catch blocks.
     */
    private fun post(operation: String, body: JSONObject?, receipt: String? = null): JSONObject {
        val builder = Request.Builder().url("${CloudAccount.API_BASE}/api/measurement/$operation")
        if (body == null) {
            builder.get()
        } else {
            builder.post(body.toString().toRequestBody("application/json".toMediaType()))
        }
        if (!receipt.isNullOrBlank()) builder.header("Authorization", "Bearer $receipt")
        client.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("measurement_http_${response.code}")
            }
            return JSONObject(response.body.string())
        }
    }

    /**
     * Returns null on success or when nothing needs doing, and otherwise returns a message that
     * can be shown to the user.
     */
    suspend fun setEnabled(enabled: Boolean, automatic: Boolean = false): String? = withContext(Dispatchers.IO) {
        if (automatic && (Store.measurementConsent() || Store.measurementPromptSeen())) return@withContext null
        val revision = choiceRevision.incrementAndGet()
        if (!enabled) {
            Store.markMeasurementPromptSeen()
            // The id and receipt are read and queued before clearMeasurement, because otherwise
            // the revocation would have nothing to authenticate with.
            val id = Store.measurementId()
            val receipt = Store.measurementReceipt()
            Store.queueMeasurementRevocation(id, receipt)
            Store.setMeasurementConsent(false)
            consentState.value = false
            Store.clearMeasurement()
            scope.launch { flushRevocations() }
            return@withContext null
        }
        // The lock serialises opt-ins. The revision check drops a call if another choice arrived
        // while it waited.
        preferenceLock.withLock {
            if (revision != choiceRevision.get() || Store.measurementConsent()) return@withLock null
            if (!configuredState.value) return@withLock "Measurement is not configured yet."
            // An opt-in is refused while an old revocation is still unsent, so the server never
            // sees an enable ahead of an earlier disable.
            if (!flushRevocations()) return@withLock "Connect to the internet to sync your previous measurement choice."
            return@withLock try {
                val id = UUID.randomUUID().toString()
                val receipt = post(
                    "preferences",
                    JSONObject()
                        .put("measurementId", id)
                        .put("platform", "android")
                        .put("enabled", true)
                        .put("choiceSource", if (automatic) "default" else "settings")
                ).getString("receipt")
                // If the user changed their mind during the request, the newly registered id is
                // revoked instead of stored, so the server does not keep it enabled.
                if (revision == choiceRevision.get()) {
                    Store.saveMeasurement(id, receipt)
                    Store.markMeasurementPromptSeen()
                    Store.setMeasurementConsent(true)
                    consentState.value = true
                    foreground()
                    registration()
                } else {
                    Store.queueMeasurementRevocation(id, receipt)
                    scope.launch { flushRevocations() }
                }
                null
            } catch (_: Exception) {
                "Couldn't save your measurement choice. Try again."
            }
        }
    }

    fun foreground() {
        scope.launch {
            // Nothing is sent while queued revocations remain, consent is off or the backend is
            // unconfigured.
            if (!flushRevocations() || !Store.measurementConsent() || !configuredState.value) return@launch
            // The fixed event id lets first_open be accepted only once, because record skips ids
            // already marked as sent.
            record("first_open", "first-open")
            // The id carries the UTC calendar day in yyyy-MM-dd format, which limits app_active to
            // one accepted event per UTC day.
            record("app_active", "active-${SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())}")
        }
    }

    /**
     * Sends revocations in queue order and removes each one after it succeeds, so progress
     * survives a later failure. It stops at the first error and returns false, and returns true
     * for an empty queue. The mutex stops concurrent callers from posting the same item twice.
     */
    private suspend fun flushRevocations(): Boolean = revocationLock.withLock {
        val pending = Store.pendingMeasurementRevocations()
        for (index in 0 until pending.length()) {
            val item = pending.getJSONObject(index)
            val id = item.getString("id")
            try {
                post(
                    "consent",
                    JSONObject().put("measurementId", id).put("platform", "android").put("enabled", false),
                    item.getString("receipt")
                )
                Store.removeMeasurementRevocation(id)
            } catch (_: Exception) {
                return@withLock false
            }
        }
        return@withLock true
    }

    fun registration() {
        scope.launch {
            // A random event id means every call while signed in can produce a separate
            // registration event.
            if (Store.isSignedIn()) record("registration", "registration-${UUID.randomUUID()}")
        }
    }

    private suspend fun record(type: String, eventId: String) {
        if (!Store.measurementConsent() || !configuredState.value) return
        val context = application ?: return
        // The id and receipt are captured before the suspending referrer lookup below, so the
        // check before posting can detect a revocation or re-registration made meanwhile.
        val id = Store.measurementId()
        val receipt = Store.measurementReceipt()
        // An event is marked as sent only when the server accepts it, so failed or rejected events
        // are retried on a later call.
        if (Store.measurementEventSent(eventId)) return
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val metrics = context.resources.displayMetrics
        val extinfo = JSONArray()
            .put("a2")
            .put("com.torririx.app")
            .put(packageInfo.versionCode.toString())
            .put(packageInfo.versionName ?: "")
            .put(Build.VERSION.RELEASE)
            .put(Build.MODEL)
            .put(Locale.getDefault().toString())
            .put(TimeZone.getDefault().getDisplayName(TimeZone.getDefault().inDaylightTime(Date()), TimeZone.SHORT, Locale.US))
            .put("")
            .put(metrics.widthPixels)
            .put(metrics.heightPixels)
            .put(metrics.density)
            .put("")
            .put("")
            .put("")
            .put(TimeZone.getDefault().id)
        val body = JSONObject()
            .put("type", type)
            .put("eventId", eventId)
            .put("extinfo", extinfo)
            .put("accountToken", Store.appToken())
        if (type == "first_open") {
            // Converts milliseconds to whole seconds. For example, 12_345 becomes 12.
            body.put("installedAt", packageInfo.firstInstallTime / 1_000)
            val referrer = installReferrer(context)
            if (referrer.isNotBlank()) body.put("installReferrer", referrer)
            // getInstallSourceInfo exists only from API 30, so older devices omit the installer
            // field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                body.put(
                    "installerPackage",
                    context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName ?: ""
                )
            }
        }
        if (Store.measurementConsent() && Store.measurementId() == id) {
            // Network and HTTP errors are swallowed here, and the event simply stays unsent.
            runCatching {
                if (post("event", body, receipt).optBoolean("accepted")) Store.markMeasurementEventSent(eventId)
            }
        }
    }

    /**
     * Returns an empty string when the lookup fails, the service disconnects or no answer arrives
     * within 4 seconds.
     */
    private suspend fun installReferrer(context: Context): String = withTimeoutOrNull(4_000) {
        suspendCancellableCoroutine { continuation ->
            val client = InstallReferrerClient.newBuilder(context).build()
            // On timeout the coroutine is cancelled, and this closes the referrer connection.
            continuation.invokeOnCancellation { client.endConnection() }
            client.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    val value = if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        runCatching { client.installReferrer.installReferrer }.getOrDefault("")
                    } else ""
                    client.endConnection()
                    // The isActive check avoids resuming twice when cancellation or a disconnect
                    // has already ended the wait.
                    if (continuation.isActive) continuation.resume(value)
                }

                override fun onInstallReferrerServiceDisconnected() {
                    if (continuation.isActive) continuation.resume("")
                }
            })
        }
    } ?: ""
}
