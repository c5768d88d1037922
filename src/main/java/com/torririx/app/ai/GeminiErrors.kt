/*
 * Maps a failed Gemini response, given as its HTTP status code and raw body, to a GeminiOutcome
 * that is either a retry with a delay or a failure message for the user. classify and emptyMessage
 * both go through parse, which pulls status, message, quota details, retry delay and block or
 * finish reasons into a Parsed value, and scopeFor picks the quota scope from those. Messages also
 * draw on the stored tier in Store and the request count kept by GeminiRate.
 */
package com.torririx.app.ai

import com.torririx.app.data.Store
import org.json.JSONObject

/**
 * Turns a failed Gemini call into a human, user-facing decision.
 *
 * Transient server failures are retried, short rate-limit waits are retried in
 * place, and everything else becomes a specific, actionable message.
 */
object GeminiErrors {

    /** A retry hint longer than this is no longer "transient": stop the loop
     *  and show the friendly next-minute message instead of blocking in-IME. */
    private const val MAX_INLINE_WAIT_MS = 5_000L

    /** True while the stored tier mentions the free tier. */
    fun isFreeTier(): Boolean {
        // Lowercasing first lets "Free" or "FREE" match. An empty stored tier gives false, so
        // free-tier wording is only used once a tier is stored.
        val t = Store.geminiTier().lowercase()
        return t.contains("free")
    }

    /** Short label for the status line; null until the tier is known. */
    fun tierLabel(): String? {
        // An empty stored tier hides the label. Any other value containing "free", in any case,
        // reads as free, and everything else reads as paid.
        val t = Store.geminiTier().lowercase()
        return when {
            t.isEmpty() -> null
            t.contains("free") -> "Free tier"
            else -> "Paid tier"   // anything that isn't the free tier
        }
    }

    /**
     * Transient checks run before the switch on code, so a 429 whose body status is "UNAVAILABLE"
     * still retries at once instead of reaching the quota branches.
     */
    fun classify(code: Int, body: String): GeminiOutcome {
        val parsed = parse(body)
        // Read up front but used only in the per-minute 429 messages.
        val lastMinute = GeminiRate.lastMinute()
        val freeTier = isFreeTier()
        val kind = if (freeTier) "free tier" else "current"

        // Server-side overload / transient: always retryable, always vague ok.
        val transient = code == 503 || code == 500 || code == 502 || code == 504 ||
            parsed.status == "UNAVAILABLE" || parsed.status == "INTERNAL" ||
            parsed.status == "DEADLINE_EXCEEDED"
        // A zero delay asks for an immediate retry.
        if (transient) return GeminiOutcome.Retry(0)

        return when (code) {
            // Bad key / wrong project: nothing to wait for, send them to fix it.
            401, 403 ->
                GeminiOutcome.Fail("Gemini rejected this API key. Open TorriRix settings and re-enter your key.")

            // Bad request that isn't a rate limit.
            400 -> {
                // A message such as "Invalid field" becomes "couldn't process this request
                // (Invalid field)."; an empty message adds nothing.
                val detail = if (parsed.message.isEmpty()) "" else " (${parsed.message})"
                GeminiOutcome.Fail(
                    "Gemini couldn't process this request$detail. " +
                        "Updating TorriRix usually fixes provider changes."
                )
            }

            // PER_MINUTE and GENERIC have no case of their own and both fall to else.
            429 -> when (parsed.scope) {
                // Daily cap is empty: retrying won't help until reset.
                Scope.PER_DAY -> GeminiOutcome.Fail(
                    "You've used up your $kind Gemini quota for today. " +
                        "It resets at midnight Pacific time: try again tomorrow, " +
                        "or add billing to your key for higher limits."
                )
                // Text too long for the token budget: needs chunking, not waiting.
                Scope.TOKENS -> GeminiOutcome.Fail(
                    "This text is too large for your current Gemini token limit. " +
                        "Try again in a minute, or rewrite it in smaller chunks."
                )
                // Spend cap: not expected to clear quickly.
                Scope.SPEND -> GeminiOutcome.Fail(
                    "Gemini paused this key for hitting a spending cap. " +
                        "Wait a few minutes, then try again."
                )
                // Per-minute (and anything unidentified): a short wait retries in
                // place; otherwise tell the user when to try again.
                else -> {
                    val hintMs = parsed.retryAfterMs
                    // A retryDelay of "3s" gives 3000, which is at most 5000, so the request
                    // retries in place. "20s" gives 20000 and falls through to a Fail message.
                    if (hintMs != null && hintMs <= MAX_INLINE_WAIT_MS) {
                        GeminiOutcome.Retry(hintMs)
                    } else {
                        // Integer division truncates, so 20000 ms reads "~20s" and 5999 ms reads
                        // "~5s".
                        val wait = if (hintMs != null) "~${hintMs / 1000}s" else "about a minute"
                        // On the free tier name the concrete number; otherwise
                        // don't claim what the limit is.
                        if (freeTier) {
                            // Falls back to 15 when the quota detail is missing or its value isn't
                            // an integer.
                            val limit = parsed.limit ?: 15
                            GeminiOutcome.Fail(
                                "You've hit Gemini's free-tier limit of $limit requests/minute " +
                                    "(you've sent $lastMinute in the last minute). Wait $wait and " +
                                    "try again: or add billing for higher limits."
                            )
                        } else {
                            GeminiOutcome.Fail(
                                "You've hit Gemini's per-minute rate limit (you've sent $lastMinute " +
                                    "in the last minute). Wait $wait and try again."
                            )
                        }
                    }
                }
            }

            // Anything else carries the server's message when there is one.
            else -> GeminiOutcome.Fail(
                parsed.message.ifEmpty { "Gemini request failed (HTTP $code)." }
            )
        }
    }

    /**
     * Inspect a response that produced no replacement text: a prompt block or
     * a safety-finished candidate. Returns a friendly message, or null if the
     * response carried no text for another reason.
     */
    fun emptyMessage(body: String): String? {
        // A prompt block reason is checked before any finish reason, and any non-blank block
        // reason always yields a message.
        val parsed = parse(body)
        parsed.blockReason?.let {
            val upper = it.uppercase()
            return if (upper.contains("SAFETY") || upper.contains("PROHIBITED") || upper.contains("BLOCK")) {
                "Gemini blocked this text with its safety filter. Try rewording it."
            } else {
                "Gemini declined to rewrite this text (${parsed.blockReason})."
            }
        }
        parsed.finishReason?.let {
            val upper = it.uppercase()
            return when {
                upper.contains("SAFETY") || upper.contains("RECITATION") ||
                    upper.contains("PROHIBITED") ->
                    "Gemini blocked this text with its safety filter. Try rewording it."
                // Any other finish reason, such as a normal stop, returns null.
                upper.contains("MAX_TOKENS") ->
                    "The rewrite was too long and got cut off. Try shorter text."
                else -> null
            }
        }
        return null
    }

    /**
     * GENERIC is the default when parsing fails or no keyword matches.
     */
    private enum class Scope { PER_MINUTE, PER_DAY, TOKENS, SPEND, GENERIC }

    private data class Parsed(
        val status: String,
        val message: String,
        val scope: Scope,
        val retryAfterMs: Long?,
        /** The quota value from the quota failure detail, when it carries one. */
        val limit: Int?,
        val blockReason: String?,
        val finishReason: String?
    )

    /**
     * Never throws. Any exception, for example from an HTML or empty body, keeps the defaults:
     * empty status and message, GENERIC scope and null optional fields.
     */
    private fun parse(body: String): Parsed {
        var status = ""
        var message = ""
        var scope = Scope.GENERIC
        var retryAfterMs: Long? = null
        var limit: Int? = null
        var blockReason: String? = null
        var finishReason: String? = null
        try {
            val root = JSONObject(body)

            // optJSONObject returns null for a missing or non-object "error", so success bodies
            // skip straight to the feedback checks.
            root.optJSONObject("error")?.let { err ->
                status = err.optString("status")
                message = err.optString("message")
                var quotaId = ""
                val details = err.optJSONArray("details")
                if (details != null) {
                    for (i in 0 until details.length()) {
                        // Entries that aren't objects are skipped instead of aborting the loop.
                        val d = details.optJSONObject(i) ?: continue
                        val type = d.optString("@type").lowercase()
                        when {
                            type.contains("quotafailure") -> {
                                // Only the first violation is read, so the quota id and limit come
                                // from it alone.
                                d.optJSONArray("violations")?.optJSONObject(0)?.let { v ->
                                    quotaId = v.optString("quotaId")
                                    // quotaValue is the string form of the limit
                                    // that was exceeded.
                                    v.optString("quotaValue").toIntOrNull()?.let { limit = it }
                                }
                            }
                            // If several retry entries appear, the last one wins.
                            type.contains("retryinfo") ->
                                retryAfterMs = parseSeconds(d.optString("retryDelay"))
                        }
                    }
                }
                // Runs even without details, so the error message text alone can set the scope.
                scope = scopeFor(quotaId, message)
            }

            root.optJSONObject("promptFeedback")
                ?.optString("blockReason")?.takeIf { it.isNotBlank() }
                ?.let { blockReason = it }

            root.optJSONArray("candidates")?.optJSONObject(0)
                ?.optString("finishReason")?.takeIf { it.isNotBlank() }
                ?.let { finishReason = it }
        } catch (_: Throwable) {
            // Non-JSON body: fall back to generic handling.
        }
        return Parsed(status, message, scope, retryAfterMs, limit, blockReason, finishReason)
    }

    /**
     * Branch order decides overlaps. An id like "InputTokensPerMinute" contains "token" and
     * becomes TOKENS, not PER_MINUTE. Likewise "perday" is tested before "perminute".
     */
    private fun scopeFor(quotaId: String, message: String): Scope {
        val q = (quotaId + " " + message).lowercase()
        return when {
            q.contains("token") || q.contains("tpm") -> Scope.TOKENS
            q.contains("perday") || q.contains("per_day") || q.contains("per day") ||
                q.contains("rpd") -> Scope.PER_DAY
            q.contains("perminute") || q.contains("per_minute") || q.contains("per minute") ||
                q.contains("rpm") -> Scope.PER_MINUTE
            // Reached only when no token, day or minute keyword matched.
            q.contains("spend") || q.contains("spending") -> Scope.SPEND
            else -> Scope.GENERIC
        }
    }

    /** Parse a google.protobuf.Duration string like "20s" or "1.5s" to ms. */
    private fun parseSeconds(raw: String): Long? {
        // " 1.5s " trims to "1.5" and gives 1500 ms. "20" with no suffix is still read as seconds
        // and gives 20000. Non-numeric text gives null, and the fraction is truncated by toLong.
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        val t = if (trimmed.endsWith("s")) trimmed.dropLast(1) else trimmed
        val secs = t.toDoubleOrNull() ?: return null
        return (secs * 1000).toLong()
    }
}
