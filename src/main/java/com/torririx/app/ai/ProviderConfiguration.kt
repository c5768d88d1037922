/*
 * Holds one JSON description of AI providers, checkout flags and an update card, starting from a
 * built-in default. At startup a stored copy can replace the default, and later a downloaded copy
 * can replace it. Every candidate passes validated before publish installs it as snapshot and
 * pushes the derived checkout flag and update card into StateFlows. initialize must run first,
 * because refreshInBackground and refresh do nothing until initialized is true. Refreshes run on
 * an IO scope, only one runs at a time because of refreshTask and the mutex, and they run at most
 * once per fifteen minutes unless forced.
 */
package com.torririx.app.ai

import com.torririx.app.data.AppUpdateCard
import com.torririx.app.data.Store
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Runtime descriptions for hosted checkout and providers. */
object ProviderConfiguration {
    /**
     * SupervisorJob keeps one failed refresh coroutine from cancelling the scope, so later
     * launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Held for the whole of refresh, so two downloads can never validate, publish and persist at
     * the same time.
     */
    internal val mutex = Mutex()
    /**
     * callTimeout limits the whole call, including connect, to four seconds, so a stalled server
     * cannot hold the mutex for long.
     */
    internal var client = OkHttpClient.Builder().callTimeout(4, TimeUnit.SECONDS).build()
    @Volatile internal var snapshot = JSONObject("""
        {
          "schemaVersion": 1,
          "revision": "2026-11-20.1",
          "cacheSeconds": 900,
          "providers": {
            "gemini": {
              "baseUrl": "https://generativelanguage.googleapis.com/v1beta",
              "models": ["gemini-flash-lite-latest", "gemini-3.5-flash", "gemini-3.5-flash-lite"],
              "fallbackModels": ["gemini-flash-lite-latest", "gemini-3.5-flash", "gemini-3.5-flash-lite"],
              "headers": {"x-goog-api-key": "{{key}}"},
              "keyCheck": {"method": "GET", "path": "/models"},
              "variants": [
                {"request": {"method": "POST", "path": "/models/{{model}}:generateContent",
                   "body": {"contents": [{"role": "user", "parts": [{"text": "{{instruction}}\n\n{{text}}"}]}]}},
                 "response": {"selectors": [{"path": ["candidates", 0, "content", "parts", "*"],
                   "field": "text", "exclude": {"thought": true}}]},
                 "match": {"prefixes": ["gemma"]}},
                {"request": {"method": "POST", "path": "/models/{{model}}:generateContent",
                   "body": {"system_instruction": {"parts": [{"text": "{{instruction}}"}]},
                     "contents": [{"role": "user", "parts": [{"text": "{{text}}"}]}],
                     "generationConfig": {"temperature": 0.3}}},
                 "response": {"selectors": [{"path": ["candidates", 0, "content", "parts", "*"],
                   "field": "text", "exclude": {"thought": true}}]}
                }
              ]
            },
            "groq": {
              "baseUrl": "https://api.groq.com/openai/v1",
              "models": ["openai/gpt-oss-20b", "openai/gpt-oss-120b"],
              "fallbackModels": ["openai/gpt-oss-20b", "openai/gpt-oss-120b"],
              "headers": {"Authorization": "Bearer {{key}}"},
              "keyCheck": {"method": "GET", "path": "/models"},
              "variants": [
                {"request": {"method": "POST", "path": "/chat/completions",
                   "body": {"model": "{{model}}", "temperature": 0.3, "messages": [
                     {"role": "system", "content": "{{instruction}}"},
                     {"role": "user", "content": "{{text}}"}]}},
                 "response": {"selectors": [{"path": ["choices", 0, "message", "content"]}]}}
              ]
            },
            "grok": {
              "baseUrl": "https://api.x.ai/v1",
              "models": ["grok-4.3", "grok-4.7", "grok-4.20-non-reasoning"],
              "fallbackModels": ["grok-4.3", "grok-4.7", "grok-4.20-non-reasoning"],
              "headers": {"Authorization": "Bearer {{key}}"},
              "keyCheck": {"method": "GET", "path": "/models"},
              "variants": [
                {"request": {"method": "POST", "path": "/responses",
                   "body": {"model": "{{model}}", "store": false, "input": [
                     {"role": "system", "content": "{{instruction}}"},
                     {"role": "user", "content": "{{text}}"}]}},
                 "response": {"selectors": [{"path": ["output", "*", "content", "*"], "field": "text", "where": {"type": "output_text"}}]}}
              ]
            },
            "openai": {
              "baseUrl": "https://api.openai.com/v1",
              "models": ["gpt-4o-mini", "gpt-4o", "gpt-4.1-mini", "gpt-4.1"],
              "fallbackModels": ["gpt-4o-mini", "gpt-4o", "gpt-4.1-mini", "gpt-4.1"],
              "headers": {"Authorization": "Bearer {{key}}"},
              "keyCheck": {"method": "GET", "path": "/models"},
              "variants": [
                {"request": {"method": "POST", "path": "/responses", "body": {
                   "model": "{{model}}", "store": false, "input": [
                     {"role": "system", "content": "{{instruction}}"},
                     {"role": "user", "content": "{{text}}"}]}},
                 "response": {"selectors": [{"path": ["output", "*", "content", "*"], "field": "text", "where": {"type": "output_text"}}]},
                 "match": {"prefixes": ["gpt-5"], "suffixes": ["-pro"]}
                },
                {"request": {"method": "POST", "path": "/chat/completions", "body": {
                   "model": "{{model}}", "messages": [
                     {"role": "system", "content": "{{instruction}}"},
                     {"role": "user", "content": "{{text}}"}]}},
                 "response": {"selectors": [{"path": ["choices", 0, "message", "content"]}]},
                 "match": {"prefixes": ["o1", "o3", "o4"]}
                },
                {"request": {"method": "POST", "path": "/chat/completions", "body": {
                   "model": "{{model}}", "temperature": 0.3, "messages": [
                     {"role": "system", "content": "{{instruction}}"},
                     {"role": "user", "content": "{{text}}"}]}},
                 "response": {"selectors": [{"path": ["choices", 0, "message", "content"]}]}}
              ]
            },
            "openai_compatible": {
              "baseUrl": "",
              "models": [],
              "fallbackModels": [],
              "headers": {"Authorization": "Bearer {{key}}"},
              "keyCheck": {"method": "GET", "path": "/models"},
              "variants": [
                {"request": {"method": "POST", "path": "/chat/completions", "body": {
                   "model": "{{model}}", "messages": [
                     {"role": "system", "content": "{{instruction}}"},
                     {"role": "user", "content": "{{text}}"}]}},
                 "response": {"selectors": [{"path": ["choices", 0, "message", "content"]}]},
                 "match": {"prefixes": ["gpt-5", "o1", "o3", "o4"]}
                },
                {"request": {"method": "POST", "path": "/chat/completions", "body": {
                   "model": "{{model}}", "temperature": 0.3, "messages": [
                     {"role": "system", "content": "{{instruction}}"},
                     {"role": "user", "content": "{{text}}"}]}},
                 "response": {"selectors": [{"path": ["choices", 0, "message", "content"]}]}}
              ]
            }
          },
          "auth": {
            "googleClientId": "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com"
          }
        }
        """.trimIndent())
    /**
     * Starting at 0 makes the first age check pass: now minus 0 is always more than fifteen
     * minutes.
     */
    @Volatile internal var fetchedAt = 0L
    /**
     * Gate for both refresh paths, set by initialize only after the stored copy has been
     * published.
     */
    @Volatile internal var initialized = false
    /**
     * Read and written only inside synchronized(this) in refreshInBackground.
     */
    private var refreshTask: Job? = null
    /**
     * Starts true, which matches what checkoutEnabled returns for a config without a "features"
     * object, like the built-in default.
     */
    private val checkoutState = MutableStateFlow(true)
    private val updateState = MutableStateFlow<AppUpdateCard?>(null)

    val hostedCheckoutEnabled: StateFlow<Boolean> = checkoutState
    val appUpdateCard: StateFlow<AppUpdateCard?> = updateState
    /**
     * Returns the live shared instance, not a copy, so any change a caller makes to it changes the
     * snapshot itself.
     */
    fun current(): JSONObject {
        return snapshot
    }

    fun initialize() {
        // The stored copy is used only if it is non-blank and passes validated. Any JSONException
        // or require failure is swallowed by runCatching, and the default stays.
        runCatching { Store.providerConfig().takeIf { it.isNotBlank() }?.let { snapshot = validated(JSONObject(it)) } }
        // Runs even when nothing was stored, so the flows reflect whichever config ended up in
        // snapshot.
        publish(snapshot)
        initialized = true
        // Must come after initialized = true, or the gate in refreshInBackground would skip the
        // first fetch.
        refreshInBackground()
    }

    fun refreshInBackground(force: Boolean = false) {
        synchronized(this) {
            // Example: after a refresh at time T, a call at T+10 minutes does nothing unless force
            // is true, and a call at T+16 minutes launches a fetch.
            if (initialized && (force || System.currentTimeMillis() - fetchedAt > 15 * 60 * 1000)) {
                // A null or finished job allows a new launch. A running job is never duplicated,
                // even when force is true.
                if (refreshTask?.isActive != true) refreshTask = scope.launch { refresh() }
            }
        }
    }
    /**
     * androidDirectCheckoutEnabled takes priority over androidHostedCheckoutEnabled when both are
     * present, and defaultEnabled applies when neither is. Example: features
     * {"androidHostedCheckoutEnabled": false} gives false, and features {} gives true. allowed =
     * false always gives false.
     */
    internal fun checkoutEnabled(config: JSONObject, defaultEnabled: Boolean = true, allowed: Boolean = true): Boolean {
        if (!config.has("features")) return allowed && defaultEnabled
        val features = config.getJSONObject("features")
        for (name in listOf("androidDirectCheckoutEnabled", "androidHostedCheckoutEnabled")) {
            // A flag that is present but not a Boolean throws IllegalArgumentException, which is
            // how validated rejects it.
            require(!features.has(name) || features.get(name) is Boolean)
        }
        val name = if (features.has("androidDirectCheckoutEnabled")) "androidDirectCheckoutEnabled" else "androidHostedCheckoutEnabled"
        return allowed && if (features.has(name)) features.getBoolean(name) else defaultEnabled
    }
    private fun publish(config: JSONObject) {
        // Computed before snapshot is assigned, so a throw here leaves snapshot and both flows
        // unchanged.
        val enabled = checkoutEnabled(config)
        snapshot = config
        checkoutState.value = enabled
        updateState.value = AppUpdateCard.read(config)
    }
    /**
     * Returns the same object it was given, or throws on the first violation: JSONException for
     * missing or mistyped keys, IllegalArgumentException for failed require checks.
     */
    internal fun validated(config: JSONObject): JSONObject {
        require(config.getInt("schemaVersion") == 1)
        require(config.getString("revision").isNotBlank())
        // The results of these two calls are discarded; they run only so that their exceptions
        // reject a bad config.
        checkoutEnabled(config)
        AppUpdateCard.read(config)
        val providers = config.getJSONObject("providers")
        // Exactly five entries, and the loop below fetches each of the five ids, so no id can be
        // missing and no extra id can be present.
        require(providers.length() == 5)
        val domains = mapOf("gemini" to "googleapis.com", "groq" to "groq.com", "grok" to "x.ai", "openai" to "openai.com")
        for (id in listOf("gemini", "groq", "grok", "openai", "openai_compatible")) {
            val provider = providers.getJSONObject(id)
            val baseUrl = provider.getString("baseUrl")
            if (id == "openai_compatible") {
                // The openai_compatible entry must have an empty baseUrl, while every other id
                // must have an https URL.
                require(baseUrl.isEmpty())
            } else {
                val uri = URI(baseUrl)
                val domain = domains[id]!!
                // A port of -1 means no explicit port. The host must equal the domain or end with
                // "." plus the domain. For "groq.com", "api.groq.com" passes, but "notgroq.com"
                // fails because of the required dot.
                require(uri.scheme == "https" && uri.userInfo == null && uri.query == null &&
                    uri.fragment == null && uri.port in listOf(-1, 443) &&
                    (uri.host == domain || uri.host?.endsWith(".$domain") == true))
            }
            // Header values cannot contain CR or LF, so each one stays a single header line.
            for (headerName in provider.getJSONObject("headers").keys())
                require(provider.getJSONObject("headers").getString(headerName).none { it == '\r' || it == '\n' })
            for (listName in listOf("models", "fallbackModels")) {
                val models = provider.getJSONArray(listName)
                // Both lists may be empty but may hold at most 256 entries, and every entry must
                // be a JSON string.
                require(models.length() <= 256 && (0 until models.length()).all { models.get(it) is String })
            }
            checkRequest(provider.getJSONObject("keyCheck"))
            val variants = provider.getJSONArray("variants")
            // Each provider needs 1 to 16 variants, each with a request checked like keyCheck.
            require(variants.length() in 1..16)
            for (index in 0 until variants.length()) {
                val request = variants.getJSONObject(index).getJSONObject("request")
                checkRequest(request)
                val selectors = variants.getJSONObject(index).getJSONObject("response").getJSONArray("selectors")
                require(selectors.length() in 1..32)
                // Each variant needs 1 to 32 selectors, and each selector path may have at most 24
                // steps.
                for (selector in 0 until selectors.length()) require(selectors.getJSONObject(selector).getJSONArray("path").length() <= 24)
            }
        }
        return config
    }
    private fun checkRequest(request: JSONObject) {
        val path = request.getString("path")
        // The path must begin with exactly one slash. A leading "//" would be read as a
        // host-relative reference when joined to a base URL. Backslashes and line breaks are
        // rejected.
        require(request.getString("method") in listOf("GET", "POST") && path.startsWith("/") && !path.startsWith("//") &&
            path.none { it == '\\' || it == '\r' || it == '\n' })
    }

    /**
     * Returns false when not initialized. Otherwise it returns true only if the serialized
     * snapshot differs after the attempt.
     */
    suspend fun refresh(): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (!initialized) return@withContext false
            // Captured as text, so the result compares content rather than object identity.
            val before = snapshot.toString()
            try {
                client.newCall(Request.Builder()
                    .url("https://config-service.example/api/providers/config")
                    .get()
                    .build())
                    .execute().use { response ->
                        if (!response.isSuccessful) return@use
                        val config = response.body.string()
                        // A body over 65536 characters is ignored without parsing.
                        if (config.length <= 65536) {
                            val validatedConfig = validated(JSONObject(config))
                            publish(validatedConfig)
                            // Persisted only after publish succeeds, so the next initialize loads
                            // this same validated copy.
                            Store.setProviderConfig(validatedConfig.toString())
                        }
                    }
            } catch (e: Exception) {
                // A failed fetch keeps the current configuration.
            }
            // Set after every attempt, including failures, so the fifteen-minute throttle also
            // spaces out retries after errors.
            fetchedAt = System.currentTimeMillis()
            snapshot.toString() != before
        }
    }
}
