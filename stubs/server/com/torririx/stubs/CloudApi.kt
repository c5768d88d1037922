// Stands in for cloud-api.example, the TorriRix cloud API: browser device-code sign-in (with its
// verify page), the Google-token session exchange, sessions and the guest trial, /api/me and device
// slots, the built-in AI rewrite, the prompt vault, app measurement, licence activation (always
// refused), checkout status (never paid) and the hosted checkout page (takes no payment).
package com.torririx.stubs

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class CloudApi : StubService {
    class Account(val email: String) {
        var freeUsed = 0
        val devices = linkedSetOf<String>()
        var promptsRev = 0
        var prompts = JSONArray()
    }
    private class DeviceCode(var expiresAt: Long) {
        var token: String? = null
        var email = ""
    }
    private class Consent(val measurementId: String) { var enabled = true }

    private val accounts = mutableMapOf<String, Account>()
    private val sessions = mutableMapOf<String, String>() // account session token -> email
    private val guests = mutableMapOf<String, String>() // guest session token -> deviceId
    val guestUsed = mutableMapOf<String, Int>() // deviceId -> guest rewrites used
    private val codes = mutableMapOf<String, DeviceCode>()
    private val receipts = mutableMapOf<String, Consent>()
    val events = mutableListOf<JSONObject>()

    fun account(email: String) = accounts.getOrPut(email) { Account(email) }
    fun consentOf(measurementId: String) = receipts.values.lastOrNull { it.measurementId == measurementId }?.enabled
    fun expireCodes() = codes.values.forEach { it.expiresAt = 0 }

    override fun handle(call: StubCall): StubReply? = when (call.route) {
        "POST /api/device/start" -> startDeviceCode()
        "GET /device" -> verify(call)
        "POST /api/device/poll" -> poll(call)
        "POST /api/device/complete" -> signedIn(call) { complete(call) }
        "POST /api/session/exchange" -> exchange(call)
        "DELETE /api/session" -> signedIn(call) { sessions.remove(call.bearer.orEmpty()); json(jsonOf("revoked" to true)) }
        "POST /api/session/guest" -> guest(call)
        "GET /api/me" -> signedIn(call) { me(it) }
        "POST /api/device/register" -> signedIn(call) { register(call, it) }
        "POST /api/device/release" -> signedIn(call) { it.devices.remove(call.body.optString("deviceId")); json(jsonOf("released" to true)) }
        "POST /api/rewrite" -> rewrite(call)
        "GET /api/prompts" -> signedIn(call) { json(jsonOf("rev" to it.promptsRev, "actions" to it.prompts)) }
        "PUT /api/prompts" -> signedIn(call) { putPrompts(call, it) }
        "POST /api/activate" -> signedIn(call) { errorJson(400, "invalid_code") }
        "GET /api/billing/checkout/status" -> signedIn(call) { json(jsonOf("status" to "pending")) }
        "GET /checkout" -> html(200, "TorriRix Pro checkout", "This is a stand-in checkout page. It takes no payment and charges nothing.")
        "GET /api/measurement/config" -> json(jsonOf("androidEnabled" to true, "preferencesVersion" to "2026-11-22-matching"))
        "POST /api/measurement/preferences" -> preferences(call)
        "POST /api/measurement/consent" -> withReceipt(call) { it.enabled = call.body.optBoolean("enabled", false); json(jsonOf("enabled" to it.enabled)) }
        "POST /api/measurement/event" -> withReceipt(call) { event(call, it) }
        else -> null
    }

    private fun signedIn(call: StubCall, block: (Account) -> StubReply): StubReply =
        call.bearer?.let { sessions[it] }?.let { block(account(it)) } ?: errorJson(401, "sign_in_required")

    private fun newSession(email: String) = token("sess").also { account(email); sessions[it] = email }

    private fun liveCode(code: String) = codes[code]?.takeIf { it.expiresAt > System.currentTimeMillis() }

    private fun startDeviceCode(): StubReply {
        val code = token("dc")
        codes[code] = DeviceCode(System.currentTimeMillis() + CODE_SECONDS * 1000L)
        return json(jsonOf("deviceCode" to code, "verifyUrl" to "https://cloud-api.example/device?code=$code", "expiresIn" to CODE_SECONDS))
    }

    /** The browser page behind verifyUrl: opening it approves the code (for ?email=, or BROWSER_EMAIL). */
    private fun verify(call: StubCall): StubReply {
        val code = liveCode(call.query["code"].orEmpty())
            ?: return html(410, "Link expired", "This sign-in link expired. Start sign-in again in TorriRix.")
        if (code.token == null) {
            code.email = call.query["email"].orEmpty().ifBlank { StubServers.BROWSER_EMAIL }
            code.token = newSession(code.email)
        }
        return html(200, "Signed in", "Signed in as ${code.email}. Return to TorriRix.")
    }

    private fun poll(call: StubCall): StubReply {
        val code = liveCode(call.body.optString("deviceCode")) ?: return errorJson(410, "expired_token")
        val token = code.token ?: return json(jsonOf("status" to "pending"))
        return json(jsonOf("status" to "approved", "token" to token, "email" to code.email))
    }

    private fun complete(call: StubCall): StubReply {
        val id = call.body.optString("deviceCode")
        val code = liveCode(id)?.takeIf { it.token != null } ?: return errorJson(410, "expired_token")
        if (code.token != call.bearer) return errorJson(403, "wrong_session")
        codes.remove(id)
        return json(jsonOf("completed" to true))
    }

    private fun exchange(call: StubCall): StubReply {
        // Only a bearer of the form google-standin:<email> is accepted, and the text after the
        // prefix becomes the account email as it stands. Nothing is checked with Google, so a real
        // Google ID token gets 401 invalid_google_token here.
        val email = call.bearer?.takeIf { it.startsWith(GOOGLE_PREFIX) }?.removePrefix(GOOGLE_PREFIX)
            ?.takeIf { it.isNotBlank() } ?: return errorJson(401, "invalid_google_token")
        return json(jsonOf("token" to newSession(email), "email" to email))
    }

    private fun guest(call: StubCall): StubReply {
        val deviceId = call.body.optString("deviceId").ifBlank { token("device") }
        val token = token("guest")
        guests[token] = deviceId
        return json(jsonOf("token" to token, "freeRemaining" to (GUEST_LIMIT - (guestUsed[deviceId] ?: 0)).coerceAtLeast(0)))
    }

    /**
     * Every account here reports plan free and licence status none, because activation always
     * answers invalid_code and checkout status stays pending.
     */
    private fun me(account: Account) = json(jsonOf(
        "email" to account.email,
        "plan" to "free",
        "license" to jsonOf("status" to "none"),
        "builtin" to jsonOf("freeUsed" to account.freeUsed, "freeLimit" to FREE_LIMIT),
    ))

    private fun register(call: StubCall, account: Account): StubReply {
        val deviceId = call.body.optString("deviceId").ifBlank { return errorJson(400, "device_id_required") }
        if (deviceId !in account.devices && account.devices.size >= DEVICE_LIMIT) return errorJson(403, "device_limit")
        account.devices += deviceId
        return json(jsonOf("registered" to true))
    }

    private fun rewrite(call: StubCall): StubReply {
        val bearer = call.bearer.orEmpty()
        val account = sessions[bearer]?.let(::account)
        val guestDevice = guests[bearer].orEmpty()
        if (account == null && guestDevice.isEmpty()) return errorJson(401, "sign_in_required")
        val text = call.body.optString("text")
        when {
            text.isBlank() -> return errorJson(400, "text_required")
            text.length > 1000 -> return errorJson(400, "text_too_long")
            call.body.optString("instruction").length > 4000 -> return errorJson(400, "instructions_too_long")
        }
        // The reply text is the standInRewrite cleanup of the text and not model output. The
        // instruction is only checked for length and never applied.
        val reply = jsonOf("text" to standInRewrite(text), "plan" to "free")
        if (account != null) {
            if (account.freeUsed >= FREE_LIMIT) return errorJson(403, "free_cap_reached")
            account.freeUsed++
            return json(reply.put("freeRemaining", FREE_LIMIT - account.freeUsed).put("freeLimit", FREE_LIMIT)
                .put("promptsRev", account.promptsRev))
        }
        val used = guestUsed[guestDevice] ?: 0
        if (used >= GUEST_LIMIT) return errorJson(403, "guest_cap_reached")
        guestUsed[guestDevice] = used + 1
        return json(reply.put("freeRemaining", GUEST_LIMIT - used - 1).put("freeLimit", GUEST_LIMIT))
    }

    private fun putPrompts(call: StubCall, account: Account): StubReply {
        if (call.body.optInt("baseRev", -1) != account.promptsRev) return errorJson(409, "conflict")
        account.prompts = call.body.optJSONArray("actions") ?: JSONArray()
        account.promptsRev++
        return json(jsonOf("rev" to account.promptsRev))
    }

    private fun preferences(call: StubCall): StubReply {
        val id = call.body.optString("measurementId")
        if (id.isBlank() || !call.body.optBoolean("enabled")) return errorJson(400, "invalid_preferences")
        val receipt = token("rcpt")
        receipts[receipt] = Consent(id)
        return json(jsonOf("receipt" to receipt))
    }

    private fun withReceipt(call: StubCall, block: (Consent) -> StubReply): StubReply =
        call.bearer?.let { receipts[it] }?.let(block) ?: errorJson(401, "invalid_receipt")

    private fun event(call: StubCall, consent: Consent): StubReply {
        if (!consent.enabled) return errorJson(403, "consent_revoked")
        val eventId = call.body.optString("eventId")
        if (events.none { it.optString("measurementId") == consent.measurementId && it.optString("eventId") == eventId }) {
            events += call.body.put("measurementId", consent.measurementId)
        }
        return json(jsonOf("accepted" to true))
    }

    private companion object {
        const val GUEST_LIMIT = 50
        const val FREE_LIMIT = 1000
        const val DEVICE_LIMIT = 5
        const val CODE_SECONDS = 600
        const val GOOGLE_PREFIX = "google-standin:"

        fun token(kind: String) = kind + "_" + UUID.randomUUID().toString().replace("-", "")
    }
}
