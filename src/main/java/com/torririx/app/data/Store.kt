package com.torririx.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import java.security.KeyStore
import java.util.UUID

object Store {
    private lateinit var prefs: SharedPreferences
    private lateinit var securePrefs: SharedPreferences
    private val json = Json { ignoreUnknownKeys = true }

    @Volatile
    var actions: List<Action> = emptyList()
        private set

    fun init(context: Context) {
        if (::prefs.isInitialized) return
        val app = context.applicationContext
        prefs = app.getSharedPreferences("torririx", Context.MODE_PRIVATE)
        // AES-256 Keystore-backed storage for API keys (AndroidX Security).
        // A KeyStore error must not keep the app from starting.
        securePrefs = createSecurePrefs(app)
        Diag.init(app)
        load()
    }

    // One function, two calls: the fallback below must construct the identical
    // prefs name/configuration.
    private fun buildSecurePrefs(context: Context): SharedPreferences {
        val key = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            "torririx_secure",
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    // If the encrypted prefs cannot be opened (e.g. the KeyStore key no longer matches the
    // stored prefs), the prefs file and master key are deleted and re-created. KNOWN TRADE-OFF:
    // this reset is destructive, and if even re-creation fails the app starts with in-memory
    // storage only — the keys do not survive the process.
    private fun createSecurePrefs(app: Context): SharedPreferences {
        return try {
            buildSecurePrefs(app)
        } catch (e: Exception) {
            try {
                app.deleteSharedPreferences("torririx_secure")
                val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                ks.deleteEntry("_androidx_security_master_key_")
            } catch (_: Throwable) {
                // Cleanup is best-effort — even if parts fail, we attempt the re-creation.
            }
            runCatching { buildSecurePrefs(app) }.getOrElse { MemorySharedPreferences() }
        }
    }

    private fun load() {
        // Decode defensively: if the stored actions stop deserializing, reset to ONE fresh
        // default instead of crashing on launch.
        val raw = prefs.getString("actions", null)
        actions = if (raw != null) {
            runCatching { json.decodeFromString(ListSerializer(Action.serializer()), raw) }
                .getOrElse { listOf(Action.starter()) }
        } else {
            listOf(Action.starter())
        }
        val migrated = migrateLegacyDefaultActions(actions)
        if (raw == null || migrated != actions) saveActions(migrated)
    }

    // The legacy default preset's trigger was "gg". Custom actions stay untouched; a not yet
    // seen, pristine legacy default gets its trigger reset.
    internal fun migrateLegacyDefaultActions(list: List<Action>): List<Action> {
        val seen = prefs.getStringSet("default_trigger_cg_v2_seen", emptySet()) ?: emptySet()
        val starter = Action.starter()
        val migrated = list.map { action ->
            val isLegacyDefault = action.id !in seen &&
                (action.trigger == "gg" || action.trigger.isEmpty()) &&
                action.name == starter.name &&
                action.prompt == starter.prompt &&
                action.providerId == starter.providerId &&
                action.model.isBlank()
            if (isLegacyDefault) action.copy(trigger = Action.DEFAULT_TRIGGER) else action
        }
        prefs.edit().putStringSet("default_trigger_cg_v2_seen", seen + list.map { it.id }).apply()
        return migrated
    }

    fun saveActions(list: List<Action>) {
        actions = list
        prefs.edit()
            .putString("actions", json.encodeToString(ListSerializer(Action.serializer()), list))
            .apply()
        val ids = list.map { it.id }
        val seen = prefs.getStringSet("default_trigger_cg_v2_seen", emptySet()) ?: emptySet()
        prefs.edit().putStringSet("default_trigger_cg_v2_seen", seen + ids).apply()
    }

    // A line in the app's log: an event name followed by its details.
    fun logEvent(vararg parts: String) {
        Log.i("TorriRix", parts.joinToString(" "))
    }

    // --- API keys per PROVIDER ---
    fun apiKey(provider: ProviderKind): String =
        securePrefs.getString("key_${provider.id}", "").orEmpty()

    fun setApiKey(provider: ProviderKind, key: String) =
        securePrefs.edit().putString("key_${provider.id}", key.trim()).apply()

    fun hasApiKey(provider: ProviderKind): Boolean = apiKey(provider).isNotBlank()

    // --- base URL per provider ---
    fun baseUrl(provider: ProviderKind): String =
        prefs.getString("baseurl_${provider.id}", "")?.takeIf { it.isNotBlank() } ?: provider.defaultBaseUrl

    fun setBaseUrl(provider: ProviderKind, url: String) =
        prefs.edit().putString("baseurl_${provider.id}", url.trim()).apply()

    // --- first launch ---
    fun hasOnboarded(): Boolean = prefs.getBoolean("onboarded", false)
    fun setOnboarded(value: Boolean = true) = prefs.edit().putBoolean("onboarded", value).apply()

    fun hasAccessibilityConsent(): Boolean = prefs.getBoolean("ax_consent", false)
    fun setAccessibilityConsent(value: Boolean) = prefs.edit().putBoolean("ax_consent", value).apply()

    // Whether the last rewrite failed. An account problem (sign in / session expired) takes
    // precedence, so rewrite trouble is only reported when no account attention is needed.
    // The raw last error is kept separately in setLastError.
    fun rewriteTrouble(): Boolean =
        prefs.getBoolean("rewrite_trouble", false) && !needsAccountAttention()
    fun setRewriteTrouble(value: Boolean) = prefs.edit().putBoolean("rewrite_trouble", value).apply()
    fun lastError(): String = prefs.getString("rewrite_last_error", "").orEmpty()
    fun needsAccountAttention(): Boolean {
        val error = lastError()
        // Only errors asking to sign in again or reporting an expired session count as
        // account problems.
        return error.contains("sign in", ignoreCase = true) ||
            error.contains("session expired", ignoreCase = true)
    }
    fun setLastError(value: String?) =
        prefs.edit().putString("rewrite_last_error", value?.trim().orEmpty()).apply()

    fun geminiTier(): String = prefs.getString("gemini_tier", "").orEmpty()

    fun setGeminiTier(value: String) {
        if (value.isNotBlank()) prefs.edit().putString("gemini_tier", value.trim()).apply()
    }

    fun groqLimits(): String = prefs.getString("groq_limits", "").orEmpty()

    private fun formatGroqValue(value: String?): String? {
        return String.format("%,d", value?.trim()?.toLongOrNull() ?: return null)
    }

    fun setGroqLimits(remaining: String?, limit: String?, tokensPerMin: String?) {
        val parts = mutableListOf<String>()
        val requests = formatGroqValue(limit)
        if (requests != null) {
            val left = formatGroqValue(remaining) ?: requests
            parts += "$left / $requests requests left today"
        }
        formatGroqValue(tokensPerMin)?.let { parts += "$it tokens/min" }
        val limits = parts.joinToString(" · ")
        if (limits.isNotBlank()) prefs.edit().putString("groq_limits", limits).apply()
    }

    // Legacy activation code, only if the legacy activation flag is set.
    fun legacyActivatedCode(): String? =
        prefs.getString("activated_code", "")?.takeIf { prefs.getBoolean("activated", false) }?.takeIf { it.isNotBlank() }

    // Authorization token of the server-side account.
    fun appToken(): String = securePrefs.getString("app_token", "").orEmpty()
    // Written synchronously with commit() rather than apply().
    fun setAppToken(token: String): Boolean = securePrefs.edit().putString("app_token", token.trim()).commit()
    fun isSignedIn(): Boolean = appToken().isNotBlank()

    // Raw JSON of the provider configuration synced from the server (provider URLs / models),
    // stored as a string.
    fun providerConfig(): String = prefs.getString("provider_config", "").orEmpty()
    fun setProviderConfig(value: String) = prefs.edit().putString("provider_config", value).apply()

    // Manual base-URL override ("" = the stored URL equals the provider default).
    fun baseUrlOverride(provider: ProviderKind): String =
        prefs.getString("baseurl_${provider.id}", "").orEmpty()
            .takeIf { it != provider.defaultBaseUrl }.orEmpty()

    // --- direct purchase ---
    // Stores the buyer's license key together with the email it belongs to. A key stored
    // for one account is NOT delivered to a different signed-in account afterwards.
    fun rememberPurchase(code: String, email: String) {
        securePrefs.edit().putString("purchase_code", code).putString("purchase_email", email).commit()
    }
    fun pendingPurchase(): String? = securePrefs.getString("purchase_code", "")
        ?.takeIf { it.isNotBlank() && securePrefs.getString("purchase_email", "") == cloudEmail() }
    fun clearPurchase() {
        securePrefs.edit().remove("purchase_code").remove("purchase_email").commit()
    }

    // --- checkout ---
    // Like the license key, a pending checkout is ACCOUNT-SCOPED: it is only delivered to the
    // signed-in account that created it. After a full day the local state is dropped.
    fun rememberCheckout(gateway: String, id: String, email: String) {
        securePrefs.edit()
            .putString("checkout_gateway", gateway).putString("checkout_id", id).putString("checkout_email", email)
            .putLong("checkout_created", System.currentTimeMillis()).commit()
    }
    /** @return (gateway, id) or null. Delivered ONLY if the signed-in account
     *  equals the one that created the checkout. */
    fun pendingCheckout(): Pair<String, String>? {
        if (securePrefs.getString("checkout_email", "") != cloudEmail()) return null
        if (System.currentTimeMillis() - securePrefs.getLong("checkout_created", 0L) > 24L * 60 * 60 * 1000) {
            clearCheckout(); return null
        }
        val id = securePrefs.getString("checkout_id", "").orEmpty().ifBlank { return null }
        return securePrefs.getString("checkout_gateway", "").orEmpty() to id
    }
    fun clearCheckout() {
        securePrefs.edit().remove("checkout_gateway").remove("checkout_id")
            .remove("checkout_email").remove("checkout_created").commit()
    }

    // --- device-based sign-in ---
    // The code of the running sign-in attempt plus its expiry, so the attempt survives a
    // process death until it expires.
    /** (code, expiresAt) of a still-valid stored sign-in, or null. */
    fun pendingSignIn(): Pair<String, Long>? {
        val id = securePrefs.getString("sign_in_code", "").orEmpty()
        val expiresAt = prefs.getLong("sign_in_expires_at", 0L)
        return if (id.isNotBlank() && expiresAt > System.currentTimeMillis()) id to expiresAt else null
    }
    fun setPendingSignIn(code: String, expiresAt: Long) {
        securePrefs.edit().putString("sign_in_code", code).commit()
        prefs.edit().putLong("sign_in_expires_at", expiresAt).commit()
    }
    fun clearPendingSignIn() {
        securePrefs.edit().remove("sign_in_code").apply()
        prefs.edit().remove("sign_in_expires_at").apply()
    }

    // --- cloud account sync ---
    // Local cache of the synced account state.
    // Stable per-install device ID, generated once and kept in the plain prefs.
    fun cloudDeviceId(): String {
        val existing = prefs.getString("cloud_device_id", null)
        if (!existing.isNullOrBlank()) return existing
        val generated = "mobile-" + UUID.randomUUID().toString()
        prefs.edit().putString("cloud_device_id", generated).apply()
        return generated
    }
    fun cloudEmail(): String = prefs.getString("cloud_email", "").orEmpty()
    fun setCloudEmail(v: String) = prefs.edit().putString("cloud_email", v.trim()).apply()
    fun cloudPlan(): String = prefs.getString("cloud_plan", "free").orEmpty().ifBlank { "free" }
    fun setCloudPlan(v: String) = prefs.edit().putString("cloud_plan", v.trim()).apply()
    // False by default; only set once the server reports an active license.
    fun cloudLicenseActive(): Boolean = prefs.getBoolean("cloud_license_active", false)
    fun setCloudLicenseActive(v: Boolean) = prefs.edit().putBoolean("cloud_license_active", v).apply()

    // --- anonymous evaluation ---
    // Stable per-install token for the free evaluation without sign-in, kept in the SECURE
    // prefs beside the app token.
    fun guestToken(): String = securePrefs.getString("guest_token", "").orEmpty()
    fun setGuestToken(value: String) {
        securePrefs.edit().putString("guest_token", value).commit()
    }

    // Free uses counted while this install is anonymous; never stored below 0.
    fun guestFreeUsed(): Int = prefs.getInt("guest_free_used", 0)
    fun setGuestFreeUsed(value: Int) = prefs.edit().putInt("guest_free_used", value.coerceAtLeast(0)).apply()

    // --- optional measurement ---
    // The measurement ID lives in the plain prefs; the receipt needed for revocation is kept in
    // the secure prefs.
    fun measurementPromptSeen(): Boolean = prefs.getBoolean("meta_measurement_prompt_seen", false)

    // One-time reset of an earlier measurement choice: the existing ID/receipt is queued for
    // revocation before the state is purged locally and the prompt is shown again.
    fun resetPrelaunchMeasurementChoice() {
        if (prefs.getBoolean("meta_matching_reset_v1", false)) return

        queueMeasurementRevocation(measurementId(), measurementReceipt())
        clearMeasurement()
        setMeasurementConsent(false)
        prefs.edit()
            .putBoolean("meta_measurement_prompt_seen", false)
            .putBoolean("meta_matching_reset_v1", true)
            .apply()
    }

    // Measurement state belongs to one installation: a changed install time (or consent
    // without a receipt) clears it, so it is not shared across installations.
    fun prepareMeasurementInstallation(installedAt: Long) {
        val previous = prefs.getLong("meta_measurement_install_time", 0L)
        val consentWithoutId = measurementConsent() && measurementReceipt().isBlank()
        if ((previous != 0L && previous != installedAt) || consentWithoutId) {
            val wasConsented = measurementConsent()
            clearMeasurement()
            setMeasurementConsent(false)
            val editor = prefs.edit()
            if (previous != installedAt) editor.remove("meta_first_open_reported")
            if (wasConsented) editor.putBoolean("meta_measurement_prompt_seen", false)
            editor.apply()
        }
        prefs.edit().putLong("meta_measurement_install_time", installedAt).apply()
    }

    fun markMeasurementPromptSeen() =
        prefs.edit().putBoolean("meta_measurement_prompt_seen", true).apply()

    fun measurementConsent(): Boolean = prefs.getBoolean("meta_measurement_consent", false)
    fun setMeasurementConsent(value: Boolean) =
        prefs.edit().putBoolean("meta_measurement_consent", value).apply()

    fun measurementId(): String = prefs.getString("meta_measurement_id", "").orEmpty()
    fun measurementReceipt(): String = securePrefs.getString("meta_measurement_receipt", "").orEmpty()

    fun saveMeasurement(id: String, receipt: String) {
        prefs.edit().putString("meta_measurement_id", id).apply()
        securePrefs.edit().putString("meta_measurement_receipt", receipt).commit()
    }

    fun clearMeasurement() {
        prefs.edit().remove("meta_measurement_id").remove("meta_measurement_sent").apply()
        securePrefs.edit().remove("meta_measurement_receipt").commit()
    }

    // `first-open` is tracked per installation with its own flag, which clearMeasurement keeps.
    fun measurementEventSent(id: String): Boolean =
        if (id == "first-open") prefs.getBoolean("meta_first_open_reported", false)
        else id in (prefs.getStringSet("meta_measurement_sent", emptySet()) ?: emptySet())

    fun markMeasurementEventSent(id: String) {
        if (id == "first-open") {
            prefs.edit().putBoolean("meta_first_open_reported", true).apply()
        }
        val sent = (prefs.getStringSet("meta_measurement_sent", emptySet()) ?: emptySet()).toMutableSet()
        sent += id
        // Keep the set bounded.
        prefs.edit()
            .putStringSet("meta_measurement_sent", sent.toList().takeLast(100).toSet())
            .apply()
    }

    // Revocation outbox: each (id, receipt) pair stays queued until it is removed.
    @Synchronized fun pendingMeasurementRevocations(): JSONArray =
        JSONArray(securePrefs.getString("meta_measurement_revocations", "[]"))

    @Synchronized fun queueMeasurementRevocation(id: String, receipt: String) {
        if (id.isBlank() || receipt.isBlank()) return
        val queue = pendingMeasurementRevocations()
        queue.put(JSONObject().put("id", id).put("receipt", receipt))
        securePrefs.edit().putString("meta_measurement_revocations", queue.toString()).commit()
    }

    @Synchronized fun removeMeasurementRevocation(id: String) {
        val old = pendingMeasurementRevocations()
        val queue = JSONArray()
        repeat(old.length()) {
            if (old.getJSONObject(it).getString("id") != id) queue.put(old.getJSONObject(it))
        }
        securePrefs.edit().putString("meta_measurement_revocations", queue.toString()).commit()
    }

    // While signed in, the synced account count is used; anonymous counting uses the local
    // guest counter above.
    fun cloudFreeUsed(): Int =
        if (isSignedIn()) prefs.getInt("cloud_free_used", 0) else guestFreeUsed()
    fun setCloudFreeUsed(v: Int) = prefs.edit().putInt("cloud_free_used", v).apply()
    // Signed in: stored limit (default 1000). Anonymous: fixed limit of 50.
    fun cloudFreeLimit(): Int = if (isSignedIn()) prefs.getInt("cloud_free_limit", 1000) else 50
    fun setCloudFreeLimit(v: Int) = prefs.edit().putInt("cloud_free_limit", v).apply()

    // Revision of the actions synced from the server (0 = not synced yet).
    fun promptsRev(): Int = prefs.getInt("prompts_rev", 0)
    fun setPromptsRev(v: Int) = prefs.edit().putInt("prompts_rev", v).apply()

    fun cloudSignOut() {
        securePrefs.edit().remove("app_token").apply()
        prefs.edit().remove("cloud_email").remove("cloud_plan").remove("cloud_license_active")
            .remove("cloud_free_used").remove("cloud_free_limit").remove("prompts_rev").apply()
    }

}
