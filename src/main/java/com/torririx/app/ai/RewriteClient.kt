/*
 * Turns a user's text and an Action into rewritten text. The app's own provider goes to
 * CloudAccount. Every other provider gets an HTTP request built from the JSON provider
 * configuration in ProviderConfiguration, with templates filled in by ProviderRecipe. rewrite()
 * walks a list of candidate models and retries 5xx replies with growing delays; after a blank
 * reply or a client error it may reload the configuration once and start over. The @Volatile
 * diagnostic fields are reset at the start of each rewrite(), so they describe only the latest
 * call. validateKey() shares sanitizeKey, the OkHttp client, the header rendering and the error
 * helpers to run a provider's key-check request.
 */
package com.torririx.app.ai

import com.torririx.app.data.Action
import com.torririx.app.data.CloudAccount
import com.torririx.app.data.ProviderKind
import com.torririx.app.data.Store
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Rewrites text through the user's configured cloud provider, using their own API key, or through
 * the app's own cloud account.
 *
 * One-shot calls only, a short bounded retry with small backoff on 5xx, and rate-limit headers
 * captured from Groq.
 */
object RewriteClient {

    /**
     * One client serves every call; callTimeout caps the whole exchange at 45 seconds even when
     * connect, write and read each stay under their own limits.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .build()

    // Diagnostics from the most recent rewrite().
    @Volatile var lastHttp: Int = 0
    @Volatile var lastModel: String = ""
    @Volatile var lastTier: String = ""
    /**
     * Set only when a 5xx retry happens, to the retry count for the model being tried.
     */
    @Volatile var lastTries: Int = 0
    /**
     * True once a candidate after the first in the model list is being tried.
     */
    @Volatile var lastFallback: Boolean = false

    /**
     * Short cause such as no_key, timeout, network or http_<code>; emptied again on success.
     */
    @Volatile var lastReason: String = ""
    @Volatile var lastErrMsg: String = ""

    /** Rewrite [text] per [action]. Throws [RewriteException] on failure. */
    suspend fun rewrite(action: Action, text: String): String = withContext(Dispatchers.IO) {
        val validationError = action.validationError()
        // An invalid action fails before any diagnostic is reset or any request is sent.
        if (validationError != null) throw RewriteException(validationError, false)
        val kind = action.provider
        lastReason = ""; lastHttp = 0; lastModel = ""; lastTier = ""; lastTries = 0
        lastFallback = false
        lastErrMsg = ""

        // The app's own account skips the key lookup, configuration and retry loop; only the
        // returned text is sanitized here.
        if (kind == ProviderKind.TORRIRIX) {
            lastModel = "torririx"
            val rewritten = CloudAccount.rewrite(
                text,
                action.prompt,
                action.id,
            )
            val clean = sanitize(rewritten)
            lastReason = ""; lastErrMsg = ""
            return@withContext clean
        }

        // The stored key is normalized again, so a key saved with quotes or stray whitespace still
        // works.
        val key = sanitizeKey(Store.apiKey(kind))
        if (key.isBlank()) {
            lastReason = "no_key"
            throw RewriteException("No API key set for ${kind.displayName}.")
        }

        val system = action.prompt + "\n\nApply that to the text. Keep its meaning, names, " +
            "numbers, and links intact unless the instruction says otherwise, and don't add or " +
            "explain anything. Return ONLY the rewritten text, with no preamble, quotes, or " +
            "commentary."

        // The configuration is refreshed in the background first. At most one synchronous refresh
        // may follow a blank reply or a 4xx; if it succeeds the model list is rebuilt from scratch.
        ProviderConfiguration.refreshInBackground()
        // refreshedForAttempt is never cleared, so at most one refresh per call restarts the loop.
        var configAttempts = 0
        var refreshedForAttempt = false
        config@ while (true) {
            if (configAttempts >= 2) throw RewriteException("Provider configuration could not complete.")
            // This is read again on each pass, so a restart after refresh() sees the new provider
            // entry; a missing provider id makes org.json throw JSONException.
            val provider = ProviderConfiguration.current().getJSONObject("providers").getJSONObject(kind.id)
            val fallbacks = provider.getJSONArray("fallbackModels")
            val requested = action.model.trim().let {
                if (kind == ProviderKind.GEMINI) it.removePrefix("models/") else it
            }
            // The requested model comes first, then the fallbacks, with blanks and duplicates
            // dropped: requested "a" with fallbacks ["b","a",""] gives [a, b]. An empty list goes
            // straight to the not-found exception.
            val models = buildList {
                add(requested)
                for (i in 0 until fallbacks.length()) add(fallbacks.getString(i))
            }.filter { it.isNotBlank() }.distinct()
            // This is reported if every candidate returns 404 or the list is empty.
            var lastNotFound = "Choose a text model available to this key."
            models@ for ((attempt, model) in models.withIndex()) {
                lastModel = model
                lastFallback = attempt > 0
                val recipe = ProviderRecipe.variant(provider, model)
                val values = mapOf("key" to key, "model" to model, "instruction" to system, "text" to text)
                val defaultBase = provider.getString("baseUrl")
                // A user-set base URL replaces the configured one; trailing slashes are trimmed so
                // that base + path gets no doubled slash when the path begins with one.
                val baseUrl = Store.baseUrlOverride(kind).ifBlank { defaultBase }
                val base = baseUrl.trimEnd('/')
                val requestSpec = recipe.getJSONObject("request")
                // URLEncoder uses form encoding, which writes spaces as +, so "my model" becomes
                // "my%20model" in the path; a literal + was already encoded as %2B. Headers and
                // body keep the raw name.
                val encodedModel = URLEncoder.encode(model, "UTF-8").replace("+", "%20")
                val path = ProviderRecipe.render(requestSpec.getString("path"), values + ("model" to encodedModel)) as String
                val request = Request.Builder().url(base + path)
                val headers = ProviderRecipe.render(provider.getJSONObject("headers"), values) as JSONObject
                for (header in headers.keys()) request.header(header, headers.getString(header))
                val body = ProviderRecipe.render(requestSpec.opt("body"), values)
                // Any method string other than GET is sent as a POST with the rendered body as
                // JSON.
                if (requestSpec.getString("method") == "GET") request.get()
                else request.post(body.toString().toRequestBody(JSON))
                // The request is built once per model and reused unchanged by every retry.
                val builtRequest = request.build()
                var tries = 0
                while (true) {
                    // Every Gemini attempt, retries included, is recorded before sending.
                    if (kind == ProviderKind.GEMINI) GeminiRate.record()
                    // A transport failure throws RewriteException from execute(), which ends the
                    // call with no retry.
                    val clientResponse = execute(kind, builtRequest)
                    lastHttp = clientResponse.code
                    if (clientResponse.code in 200..299) {
                        // Any failure while parsing or extracting counts as an empty reply rather
                        // than an error.
                        val reply = runCatching { ProviderRecipe.extract(JSONTokener(clientResponse.body).nextValue(), recipe.getJSONObject("response")) }
                            .getOrDefault("")
                        // A blank 2xx reply gets one chance at a configuration refresh; if the
                        // refresh fails or was already used, the outer loop breaks and the no-text
                        // exception follows.
                        if (reply.isBlank()) {
                            if (!refreshedForAttempt) {
                                refreshedForAttempt = true
                                if (ProviderConfiguration.refresh()) {
                                    configAttempts++
                                    continue@config
                                }
                            }
                            break@config
                        }
                        lastReason = ""; lastErrMsg = ""
                        return@withContext sanitize(reply)
                    }
                    // These client errors may come from a stale configuration, so one refresh is
                    // tried; on success the whole model list is rebuilt from the new
                    // configuration.
                    if (!refreshedForAttempt && clientResponse.code in listOf(400, 401, 403, 404, 422)) {
                        refreshedForAttempt = true
                        if (ProviderConfiguration.refresh()) {
                            configAttempts++
                            continue@config
                        }
                    }
                    // A missing model moves on to the next candidate.
                    if (clientResponse.code == 404) {
                        // This is kept so that, if every candidate is missing, the last provider
                        // message is the one reported.
                        lastNotFound = errorMessage(kind, clientResponse.body, clientResponse.code)
                        continue@models
                    }
                    // A non-5xx code fails at once; a 5xx is retried twice, so each model gets at
                    // most three requests.
                    if (clientResponse.code !in 500..599 || tries >= 2) {
                        lastReason = "http_${clientResponse.code}"
                        throw RewriteException(errorMessage(kind, clientResponse.body, clientResponse.code))
                    }
                    tries++
                    lastTries = tries
                    // The backoff grows linearly: 700 ms after the first failure and 1400 ms after
                    // the second.
                    delay(tries * 700L)
                }
            }
            throw RewriteException(lastNotFound)
        }
        // This is reached only through break@config after a blank reply.
        throw RewriteException("The model returned no text.")
    }

    /**
     * Normalize a pasted key. Returns the first match of the key pattern if there is one; otherwise,
     * when the text contains whitespace, the longest token match (or the text with all whitespace
     * removed); otherwise the trimmed text itself.
     */
    fun sanitizeKey(raw: String): String {
        // Wrapping quotes or backticks from a pasted value are stripped.
        val t = raw.trim().trim('"', '\'', '`')
        if (t.isEmpty()) return ""
        // Known key shapes are matched anywhere in the text, so a key pasted inside surrounding
        // words still comes out alone.
        Regex("gsk_[A-Za-z0-9]{52}|AIza[A-Za-z0-9_-]{35}|xai-[A-Za-z0-9]{80}|sk-(?:proj-)?[A-Za-z0-9_-]{40,}").find(t)?.let { return it.value }
        val tokens = Regex("[A-Za-z0-9._-]{32,}").findAll(t).map { it.value }
        // Text with whitespace yields its longest run of 32 or more key-like characters; if no run
        // is that long, the text with every whitespace character removed is returned.
        return if (!t.any { it.isWhitespace() }) t
            else tokens.maxByOrNull { it.length } ?: t.filter { !it.isWhitespace() }
    }

    /** Check the key with the provider's key-check request. Returns null when accepted, else a message. */
    suspend fun validateKey(provider: ProviderKind, rawKey: String, baseUrlOverride: String? = null): String? = withContext(Dispatchers.IO) {
        val key = sanitizeKey(rawKey)
        if (key.isEmpty()) return@withContext "Enter a key first."
        val spec = ProviderConfiguration.current().getJSONObject("providers").getJSONObject(provider.id)
        val check = spec.getJSONObject("keyCheck")
        // The base URL comes from the argument if it is not blank, then the stored override, then
        // the configured default.
        val base = (baseUrlOverride?.takeIf { it.isNotBlank() }
            ?: Store.baseUrlOverride(provider).ifBlank { spec.getString("baseUrl") }).trimEnd('/')
        val request = try {
            val values = mapOf("key" to key)
            val builder = Request.Builder().url(base + ProviderRecipe.render(check.getString("path"), values))
            if (check.getString("method") == "GET") builder.get()
            else builder.post(ProviderRecipe.render(check.opt("body") ?: JSONObject(), values).toString().toRequestBody(JSON))
            val headers = ProviderRecipe.render(spec.getJSONObject("headers"), values) as JSONObject
            for (header in headers.keys()) builder.header(header, headers.getString(header))
            builder.build()
        } catch (_: IllegalArgumentException) {
            return@withContext "The key or base URL contains invalid characters. Check it and try again."
        }
        val response = try {
            client.newCall(request).execute()
        } catch (_: Exception) {
            return@withContext "Couldn't reach ${provider.displayName}. Check your connection" +
                if (provider == ProviderKind.OPENAI_COMPATIBLE) " and base URL." else "."
        }
        response.use {
            // Groq limits are recorded even when the check fails.
            if (provider == ProviderKind.GROQ) captureGroqLimits(response)
            if (response.isSuccessful) return@withContext null
            val body = response.body.string()
            // For 401 and 403 the provider's own message is preferred; the generic rejection text
            // is used when none can be extracted.
            if (response.code == 401 || response.code == 403) {
                return@withContext extractErr(body).takeIf { it.isNotBlank() }?.let { "${provider.displayName}: $it" }
                    ?: "That key was rejected by ${provider.displayName}. Double-check it."
            }
            if (provider == ProviderKind.OPENAI_COMPATIBLE && response.code in listOf(404, 405)) {
                return@withContext "This endpoint has no model-list API. Your key is saved; test a rewrite to verify it."
            }
            errorMessage(provider, body, response.code)
        }
    }

    // Strip wrapper artifacts: a code-fence pair, or one pair of quotes that brackets the whole text.
    private fun sanitize(s: String): String {
        var out = s.trim()
        // Requiring length > 6 means there is content between the opening and closing fences.
        if (out.startsWith("```") && out.endsWith("```") && out.length > 6) {
            out = out.removePrefix("```").removeSuffix("```").trim()
            // Drop a leading language tag like "text\n".
            val nl = out.indexOf('\n')
            // A first line of at most 15 characters with no space is taken as a language tag:
            // "kotlin\nval x" becomes "val x".
            if (nl in 0..15 && !out.substring(0, nl).contains(' ')) out = out.substring(nl + 1).trim()
        }
        @Suppress("KotlinConstantConditions")
        if (out.length >= 2 && out.first() == '"' && out.last() == '"' && out.indexOf('"', 1) == out.length - 1) {
            out = out.substring(1, out.length - 1).trim()
        }
        // Keep line breaks and leading indentation; collapse repeated interior spaces.
        out = out.lines().joinToString("\n") { line ->
            val trimmed = line.trimEnd()
            val indentLength = trimmed.takeWhile { it == ' ' || it == '\t' }.length
            val indent = trimmed.take(indentLength)
            var body = trimmed.drop(indentLength)
            // Repeated passes collapse any run of spaces: five spaces shrink to three, then two,
            // then one.
            while (body.contains("  ")) body = body.replace("  ", " ")
            indent + body
        }
        // Runs of blank lines shrink to a single blank line.
        while (out.contains("\n\n\n")) out = out.replace("\n\n\n", "\n\n")
        return out.trim()
    }

    private data class HttpResult(val code: Int, val body: String, val tier: String?)

    private fun execute(provider: ProviderKind, request: Request): HttpResult {
        val response = try {
            client.newCall(request).execute()
        } catch (e: Exception) {
            // Collapse timeouts and transport failures into one message.
            lastReason = if (e is SocketTimeoutException || e is InterruptedIOException) "timeout" else "network"
            throw RewriteException("Couldn't reach ${provider.displayName}. Check your connection and try again.")
        }
        /**
         * The body is read into a string inside use, so the response is closed before the caller
         * sees only code and body.
         */
        return response.use {
            if (provider == ProviderKind.GROQ) captureGroqLimits(response)
            if (provider == ProviderKind.GEMINI) {
                // The Gemini service tier is stored in lastTier and in Store when the header is
                // present.
                response.header("x-gemini-service-tier")?.let { lastTier = it; Store.setGeminiTier(it) }
            }
            HttpResult(response.code, response.body.string(), response.header("x-gemini-service-tier"))
        }
    }

    private fun captureGroqLimits(response: Response) {
        // A header missing from the response is passed as null.
        Store.setGroqLimits(
            response.header("x-ratelimit-remaining-requests"),
            response.header("x-ratelimit-limit-requests"),
            response.header("x-ratelimit-limit-tokens"),
        )
    }

    /** Best-effort pull of a provider error message from a JSON error body. */
    private fun extractErr(body: String): String {
        // Tries error.message, then error.type, then a top-level error, then message; a body that
        // is not JSON gives an empty string.
        val msg = runCatching {
            val o = JSONObject(body)
            o.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                ?: o.optJSONObject("error")?.optString("type")?.takeIf { it.isNotBlank() }
                ?: o.optString("error").takeIf { it.isNotBlank() } ?: o.optString("message").takeIf { it.isNotBlank() }
        }.getOrNull() ?: ""
        // Whitespace runs collapse, and the result is capped at 160 characters.
        return msg.replace("\\s+".toRegex(), " ").trim().take(160)
    }

    private fun errorMessage(kind: ProviderKind, body: String, code: Int): String {
        // Gemini bodies go to GeminiErrors first; only a Fail outcome supplies the message, and
        // other outcomes fall through to the generic handling.
        if (kind == ProviderKind.GEMINI) (GeminiErrors.classify(code, body) as? GeminiOutcome.Fail)?.let { return it.message }
        if (code == 429) return "${kind.displayName} is rate-limiting or over quota right now (too many requests, or the plan's limit). Wait a bit and try again."
        val msg = extractErr(body)
        // A body holding "Invalid model" with code 400 gives "Invalid model (HTTP 400)".
        return if (msg.isNotBlank()) "$msg (HTTP $code)" else "Request failed (HTTP $code)"
    }

    /**
     * This content type is used for every JSON request body in both rewrite and key checks.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()
}
