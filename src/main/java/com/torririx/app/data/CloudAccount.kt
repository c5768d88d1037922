/*
 * Talks to a cloud HTTP API for one app-wide account: browser device-code sign-in and in-app
 * sign-in, session refresh and sign-out, purchase and checkout activation, text rewrites as a
 * signed-in user or a guest, and two-way prompt sync. Every network step goes through `request`,
 * which blocks, so callers run it on the IO dispatcher or on the app-wide `syncScope`. Results
 * reach the UI through two state flows: `signInState` for live sign-in progress, and
 * `accountRevision`, a counter bumped after each account or prompt change. A successful sign-in
 * acknowledges the device code, then runs `syncAccount`. `syncAccount` refreshes entitlement,
 * applies pending codes and checkouts, and reconciles prompts, all under one mutex.
 */
package com.torririx.app.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.torririx.app.ai.RewriteException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import org.json.JSONException
import org.json.JSONObject

/**
 * TorriRix Cloud: sign-in, account sync, purchases, rewrites and prompt sync against the cloud API.
 * All network calls are suspend functions or run on the IO dispatcher.
 */
object CloudAccount {

    /**
     * Every `request` path is appended to this base, so paths passed in start with a slash.
     */
    val API_BASE = "https://cloud-api.example"
    private const val PLATFORM = "mobile"

    /**
     * Defaults for every call: 15 s to connect, 60 s between reads, 70 s for the whole call.
     * `request` derives a shorter-lived copy when it is given a per-call timeout.
     */
    internal var client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .callTimeout(70, TimeUnit.SECONDS)
        .build()

    /**
     * These three only read what `Store` holds locally; `refresh` is what updates the license and
     * plan from the server.
     */
    val isSignedIn: Boolean get() = Store.isSignedIn()
    fun email(): String? = Store.cloudEmail()
    fun licenseActive(): Boolean = Store.cloudLicenseActive()

    /** Errors reported by the cloud API: [code] is the backend's `error` slug, [http] the status. */
    internal class CloudError(val code: String, val http: Int) : Exception(code)

    /**
     * Raw call to the cloud API. Returns the JSON body on 2xx; throws
     * [CloudError] whose `code` is the backend's `error` slug on failure. [authToken]
     * overrides the current session token so a sign-in can be acknowledged against the
     * device that initiated it.
     */
    internal fun request(path: String, method: String, body: JSONObject?, authed: Boolean,
                         authToken: String? = null, timeoutSeconds: Long? = null): JSONObject {
        // Blocks the calling thread until the response arrives or the timeout fires.
        val url = API_BASE + path
        // A bearer is sent only when `authed` is true; an explicit `authToken` wins over the
        // stored session token. Guest rewrites and sign-in acknowledgement use that override.
        val bearer = if (authed) authToken ?: Store.appToken() else null
        // A per-call timeout derives a client from the shared one, so other calls keep the defaults.
        val call = (if (timeoutSeconds == null) client else client.newBuilder()
            .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .callTimeout(timeoutSeconds, TimeUnit.SECONDS).build())
            .newCall(buildCloudRequest(url, method, body, bearer))
        // `use` closes the response even when the non-2xx branch throws.
        call.execute().use { resp ->
            val text = resp.body.string()
            if (!resp.isSuccessful) {
                // A body that is not JSON, or has no `error` field, yields an empty slug. The next
                // line then falls back to the status, e.g. a bare 503 becomes code "http_503".
                val slug = runCatching { JSONObject(text).optString("error") }.getOrDefault("")
                throw CloudError(slug.ifBlank { "http_${resp.code}" }, resp.code)
            }
            // An empty 2xx body becomes an empty object, so callers' `opt*` reads return defaults;
            // a non-empty body that is not JSON throws JSONException instead.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    // ── Sign-in ──────────────────────────────────────────────────────────────
    //
    // These run on the app-scoped [syncScope], not the caller's scope, so sign-in outlives the
    // Activity that started it while the user is away in the browser.

    /** Live sign-in progress, observed by the Cloud pane. */
    data class SignInState(val running: Boolean = false, val message: String = "", val error: String? = null)
    /**
     * Written by `signInUsing`, `beginSignIn`, `performSignIn` and `signOut`; `running` is true
     * only while an authentication or poll is in flight.
     */
    internal val loginState = MutableStateFlow(SignInState())
    val signInState: StateFlow<SignInState> = loginState.asStateFlow()

    /** Bumps whenever the account changes. A COUNTER, not a boolean: `asStateFlow` conflates on
     *  equality, so two changes in a row must still reach the collector. */
    internal val accountChanges = MutableStateFlow(0)
    /**
     * Bumped after sign-in, sign-out, a completed sync and a prompt pull that changed something.
     */
    val accountRevision: StateFlow<Int> = accountChanges.asStateFlow()

    /**
     * The SupervisorJob keeps one failed background sync, acknowledgement or revoke from
     * cancelling the others. The scope is never cancelled, so its work outlives any screen.
     */
    internal val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set by `beginSignIn`. `resumeSignIn` reads whether it is active to decide if a pending code
     * still has a poller, and `signOut` cancels it.
     */
    internal var loginTask: Deferred<String?>? = null
    internal var logoutTask: Job? = null
    internal var purchaseTask: Deferred<String?>? = null

    /** Wakes the sign-in poller early instead of waiting out the next ~1 s tick. */
    internal val pollWake = Channel<Unit>(Channel.CONFLATED)

    /** Only one account sync runs at a time. */
    private val accountSync = Mutex()
    /** Serialises the guest-token mint so two rewrites started together don't each mint a token. */
    private val guestSessionLock = Mutex()

    /** The native Google authentication step; replaceable for tests. */
    internal var nativeGoogleAuth: suspend (Context) -> NativeGoogleSession = NativeGoogleSignIn::authenticate

    /**
     * Returns null on success, else a user-facing message; the status callback gets the opening
     * message once.
     */
    suspend fun signIn(context: Context, onStatus: (String) -> Unit): String? =
        signInUsing("Opening Google sign-in…", { nativeGoogleAuth(context) }, onStatus)

    suspend fun signInEmail(email: String, password: String, onStatus: (String) -> Unit): String? =
        signInUsing("Signing in…", { NativeGoogleSignIn.signInWithEmail(email, password) }, onStatus)

    /** Called when the app returns to the foreground: drops a pending code no poller is waiting on,
     *  re-syncs a signed-in account, and always pokes the poller. */
    fun resumeSignIn(context: Context) {
        // A pending code with no active poller is dropped unless signed in. A new `beginSignIn`
        // would otherwise resume polling a code the user may never finish.
        val pending = Store.pendingSignIn()
        if (pending != null && !Store.isSignedIn() && loginTask?.isActive != true) {
            Store.clearPendingSignIn()
        }
        // When already signed in, a leftover pending code is acknowledged before the sync, using
        // the stored session token.
        if (Store.isSignedIn()) {
            syncScope.launch {
                pending?.let { acknowledgeSignIn(it.first, Store.cloudDeviceId(), Store.appToken()) }
                syncAccount(waitForRunning = true)
            }
        }
        // Sent unconditionally; the channel is conflated, so repeated resumes leave at most one
        // wake-up queued.
        pollWake.trySend(Unit)
    }

    /**
     * Synchronised so two callers cannot both start a poller; a caller arriving while one is
     * active gets the same Deferred and result.
     */
    internal fun beginSignIn(context: Context, openBrowser: Boolean): Deferred<String?> = synchronized(this) {
        loginTask?.takeIf { it.isActive }?.let { return it }

        loginState.value = SignInState(running = true, message = "Opening your browser…")
        // The application context is kept, so the long-lived task does not hold an Activity.
        val appContext = context.applicationContext ?: context
        syncScope.async {
            val result = performSignIn(appContext, openBrowser)
            // Runs on success, failure and expiry alike, so the pane always leaves the running
            // state; the revision bump lets observers re-read the account.
            loginState.value = SignInState(running = false, error = result)
            accountChanges.update { it + 1 }
            result
        }.also { loginTask = it }
    }

    /**
     * Reuses a stored pending code if one exists, so a restarted sign-in keeps polling the same
     * code instead of requesting a new one. Returns null on success, else a message.
     */
    private suspend fun performSignIn(context: Context, openBrowser: Boolean): String? {
        try {
            val pending = Store.pendingSignIn() ?: run {
                val start = request("/api/device/start", "POST",
                    JSONObject().put("platform", PLATFORM).put("deviceId", Store.cloudDeviceId()), authed = false)
                val code = start.optString("deviceCode")
                val url = start.optString("verifyUrl")
                if (code.isBlank()) return "Couldn't start sign-in. Please try again."
                if (url.isBlank()) return "Couldn't start sign-in. Please try again."

                // The server's `expiresIn` seconds, default 600, is clamped to 30..600 before
                // conversion to an absolute time. A reply of 1200 gives now + 600 000 ms; a reply
                // of 5 gives now + 30 000 ms.
                val expires = System.currentTimeMillis() + start.optLong("expiresIn", 600).coerceIn(30, 600) * 1000
                Store.setPendingSignIn(code, expires)

                // A failure to open the browser is swallowed; the code is already stored and
                // polling goes on.
                if (openBrowser) runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                code to expires
            }
            val code = pending.first
            val expires = pending.second
            loginState.value = SignInState(running = true, message = "Finish Google sign-in, then return to TorriRix…")
            // Polls until the stored expiry passes, at most about once a second unless woken
            // early.
            while (System.currentTimeMillis() < expires) {
                // Each poll is capped at 12 s, so one hung call cannot hold the loop far past
                // expiry.
                val poll = try {
                    request(
                        "/api/device/poll",
                        "POST",
                        JSONObject().put("deviceCode", code),
                        authed = false,
                        timeoutSeconds = 12
                    )
                } catch (error: CloudError) {
                    // 410: the code is gone on the server.
                    if (error.http == 410) break
                    // Any other API rejection counts as not approved yet, and the loop continues.
                    null
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // A POLL failure is transient (cold start, a dropped connection), so keep polling.
                    null
                }
                // An approval without a token is treated like a pending status and polling
                // continues.
                if (poll?.optString("status") == "approved") {
                    val token = poll.optString("token")
                    if (token.isNotBlank()) {
                        if (!Store.setAppToken(token)) return "Couldn't save your sign-in. Please try again."

                        poll.optString("email").takeIf { it.isNotBlank() }?.let(Store::setCloudEmail)

                        // The acknowledgement and sync run in the background, so the caller gets
                        // success as soon as the token is stored.
                        val deviceId = Store.cloudDeviceId()
                        syncScope.launch { acknowledgeSignInThenSync(code, deviceId, token) }
                        return null
                    }
                }
                // Waits up to 1 s, or less if `resumeSignIn` sends a wake-up.
                withTimeoutOrNull(1000) { awaitPollWake() }
            }
            // Reached on expiry or on a 410 break; either way the code can no longer be approved,
            // so it is cleared.
            Store.clearPendingSignIn()
            return "This sign-in link expired. Please start sign-in again."
        } catch (error: Exception) {
            // Only failures outside the poll loop land here, such as the start call or the token
            // save throwing.
            if (error is CancellationException) throw error

            // The network call failed; the pending code stays in Store for a later resume.
            return "Couldn't reach TorriRix. Check your connection and try again."
        }
    }

    /**
     * Makes at most two attempts, 500 ms apart. If both fail without a 410, it returns quietly
     * with the pending code still stored, so `resumeSignIn` can acknowledge it later.
     */
    internal suspend fun acknowledgeSignIn(code: String, deviceId: String, token: String) {
        repeat(2) { attempt ->
            try {
                val response = request(
                    "/api/device/complete",
                    "POST",
                    JSONObject().put("deviceCode", code).put("deviceId", deviceId),
                    authed = true,
                    authToken = token,
                    timeoutSeconds = 12
                )
                // Only an explicit acknowledgement counts; anything else gets a retry.
                if (!response.optBoolean("completed"))
                    // Thrown into the generic catch below, so an unconfirmed reply is retried like
                    // a network error.
                    throw IllegalStateException("Receipt not confirmed")
                // Acknowledged: only now is the pending sign-in spent.
                Store.clearPendingSignIn()
                return
            } catch (error: CloudError) {
                // A 410 means the server no longer knows this code, so retrying cannot help.
                if (error.http == 410) {
                    Store.clearPendingSignIn()
                    return
                }
                // After the second failed attempt, gives up without clearing the pending code.
                if (attempt == 1) return
                delay(500)
            } catch (error: Exception) {
                if (attempt == 1) return
                delay(500)
            }
        }
    }

    /**
     * Local state is wiped synchronously before the revoke is sent, so the UI sees the sign-out at
     * once even when offline.
     */
    fun signOut() {
        loginTask?.cancel()
        loginState.value = SignInState()
        Store.clearPendingSignIn() // a fresh sign-in must not resume a stale device code
        val token = Store.appToken() // captured before we wipe the local session
        Store.cloudSignOut()
        accountChanges.update { it + 1 } // local session is gone NOW; the server DELETE below is fire-and-forget
        // Revoke the session server-side, best-effort on the app scope so it survives the caller.
        logoutTask = syncScope.launch {
            signOutCoroutine(token)
            runCatching { request("/api/session", "DELETE", null, authed = true, authToken = token) }
        }
    }

    /** Refresh entitlement from /api/me. A revoked/invalid session (401) signs out. */
    suspend fun refresh() {
        withContext(Dispatchers.IO) { refreshBody() }
    }

    /** Refreshes the account and applies pending activations and checkouts. With [waitForRunning]
     *  false, returns at once if another sync is already running. */
    suspend fun syncAccount(waitForRunning: Boolean = false) {
        // With `waitForRunning` the caller queues for the lock; otherwise a concurrent caller
        // returns at once. Every return below passes through `finally`, so the lock is always
        // released.
        if (waitForRunning) accountSync.lock()
        else if (!accountSync.tryLock()) return
        try {
            val token = Store.appToken()
            if (token.isBlank()) return

            // `refresh` may sign out on a 401, and a sign-in or sign-out may land meanwhile;
            // comparing against the captured token stops the sync from acting for a different
            // session.
            refresh()
            // Stop if the session changed meanwhile.
            if (Store.appToken() != token) return
            // A legacy code is re-activated only while the plan is still free; its result is not
            // checked here.
            if (Store.cloudPlan() == "free") Store.legacyActivatedCode()?.let { activate(it) }
            checkPendingCheckout()
            // A pending purchase code is activated on every sync until one activation succeeds.
            Store.pendingPurchase()?.let { purchase ->
                val error = activate(purchase)
                // A successful activation clears the retry code; otherwise it is retried later.
                if (error == null) Store.clearPurchase()
            }
            // Checked again because activation and checkout polling also call `refresh`.
            if (Store.appToken() != token) return
            syncOnSignIn()
            accountChanges.update { it + 1 }
        } finally {
            accountSync.unlock()
        }
    }

    /** Record a hosted-checkout id (Paddle txn / EPS transaction id) so a checkout started in
     *  the webview survives the webview being destroyed. */
    fun rememberCheckout(gateway: String, id: String, ownerEmail: String) {
        // Only two gateways are accepted. An id must match its pattern in full, e.g. "txn_01abc"
        // for the first, and for the second "CG" followed by 8 to 64 hex digits. Anything else is
        // ignored.
        val ok = when (gateway) {
            "paddle" -> id.matches(Regex("txn_[A-Za-z0-9]+"))
            "eps" -> id.matches(Regex("CG[0-9a-fA-F]{8,64}"))
            else -> false
        }
        // Skip re-storing an unchanged checkout.
        if (ok && Store.pendingCheckout() != (gateway to id)) {
            // The owner email is stored alongside the gateway and id.
            Store.rememberCheckout(gateway, id, ownerEmail)
        }
    }

    // ── Rewrite ────────────────────────────────────────────────────────────────

    /** The guest session token, minted on first use (or when [force] is set). */
    @Throws(RewriteException::class, JSONException::class)
    internal suspend fun guestSession(force: Boolean = false): String = guestSessionLock.withLock {
        // Callers wait on the lock, so a second caller sees the token the first one just stored
        // and returns it instead of minting again.
        if (!force && Store.guestToken().isNotBlank()) return@withLock Store.guestToken()

        val start = request(
            "/api/session/guest", "POST",
            JSONObject().put("platform", PLATFORM).put("deviceId", Store.cloudDeviceId()),
            authed = false,
        )
        val token = start.optString("token")
        if (token.isBlank()) throw RewriteException("Couldn't start the free trial. Please try again.")
        Store.setGuestToken(token)
        // Used count is 50 minus the reported remaining count, e.g. 47 remaining stores 3 used; a
        // missing field stores 0.
        Store.setGuestFreeUsed(50 - start.optInt("freeRemaining", 50))
        token
    }

    /**
     * Sends text to the built-in cloud AI for rewriting and keeps local usage counters in Store in
     * step with the server's replies. Requests use the saved app token when there is one, or a guest
     * session when it is blank. rewrite wraps rewriteAttempt and turns every failure into a
     * RewriteException: a server error code becomes a user-facing message, and any other exception
     * becomes a network error; a cancellation is passed on. The app token is read once before the
     * request and checked again after it.
     */
    internal suspend fun rewrite(text: String, instruction: String, actionId: String?): String {
        val appToken = Store.appToken()
        val guest = appToken.isBlank()
        return try {
            rewriteAttempt(text, instruction, actionId, appToken, guest)
        } catch (error: CloudError) {
            // Only a signed-in token is signed out on 401; guest 401s are retried inside
            // rewriteAttempt instead.
            if (!guest && error.http == 401) Store.cloudSignOut()
            // Marking the guest count as 50 lets the check at the top of rewriteAttempt refuse
            // later guest calls without a request.
            if (error.code == "guest_cap_reached") Store.setGuestFreeUsed(50)
            accountChanges.update { it + 1 }
            val message = when (error.code) {
                "sign_in_required" -> "Your session expired. Sign in again in Settings → Account."
                "guest_cap_reached" -> "You've used your 50 free rewrites. Sign in to continue with 1,000 account rewrites."
                "text_too_long" -> "Free trial text is limited to 1,000 characters. Go Pro or use your own provider key for longer text."
                "instructions_too_long" -> "Keep the action's instructions under 4,000 characters."
                "free_cap_reached", "not_activated" -> "You've used all your free rewrites. Go Pro in Settings → Account to remove the trial limits."
                "rate_limited" -> "The built-in AI reached its fair-use limit. Try again shortly."
                "device_not_registered" -> "This phone's Pro slot isn't active. Open Settings → Account and retry the device slot."
                else -> "The built-in AI is unavailable right now. Please try again."
            }
            // The flag is false for each listed account or limit code and true for any other code.
            throw RewriteException(message, error.code !in setOf("sign_in_required", "guest_cap_reached", "guest_device_mismatch", "device_not_registered", "free_cap_reached", "not_activated", "text_too_long", "instructions_too_long", "rate_limited"))
        } catch (error: RewriteException) {
            throw error
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            throw RewriteException("Network error reaching the built-in AI. Please try again.")
        }
    }

    private suspend fun rewriteAttempt(text: String, instruction: String, actionId: String?, appToken: String, guest: Boolean): String {
        if (guest && Store.guestFreeUsed() >= 50) {
            throw RewriteException("You've used your 50 free rewrites. Sign in to continue with 1,000 account rewrites.", false)
        }
        val session = if (guest) guestSession() else appToken
        val body = JSONObject().put("deviceId", Store.cloudDeviceId()).put("text", text).put("instruction", instruction)
        if (!actionId.isNullOrBlank()) body.put("actionId", actionId)
        val response = try {
            request("/api/rewrite", "POST", body, authed = true, authToken = session)
        } catch (error: CloudError) {
            // A rejected guest session is retried once with a freshly issued one.
            if (!guest || error.http != 401) throw error
            request("/api/rewrite", "POST", body, authed = true, authToken = guestSession(true))
        }
        // The token can change while the request is suspended, so a reply for the old account is
        // thrown away rather than recorded.
        if (Store.appToken() != appToken) throw RewriteException("Your account changed during the rewrite. Please try again.", false)
        if (!guest && response.has("plan")) Store.setCloudPlan(response.optString("plan"))
        if (response.has("freeRemaining") && !response.isNull("freeRemaining")) {
            val limit = response.optInt("freeLimit", 1000)
            // With freeLimit 50 and freeRemaining 12, used becomes 38; coerceAtLeast keeps used at
            // 0 if remaining exceeds the limit.
            if (guest) Store.setGuestFreeUsed((limit - response.optInt("freeRemaining")).coerceAtLeast(0))
            else {
                Store.setCloudFreeLimit(limit)
                Store.setCloudFreeUsed((limit - response.optInt("freeRemaining")).coerceAtLeast(0))
            }
        }
        accountChanges.update { it + 1 }
        // Prompts are pulled in syncScope, so the rewrite result returns without waiting for them.
        if (!guest && response.optInt("promptsRev", 0) > Store.promptsRev()) syncScope.launch { pullPrompts() }
        // A reply whose text is blank after trimming is treated as an error.
        return response.optString("text").trim().ifEmpty {
            throw RewriteException("The built-in AI returned nothing. Please try again.")
        }
    }

    // ── Prompts ──────────────────────────────────────────────────────────────
    // A prompt is an Action with a custom prompt, synced through /api/prompts.

    /** App Action → wire JSON. */
    @Throws(JSONException::class)
    internal fun actionToWire(action: Action): JSONObject =
        JSONObject()
            .put("id", action.id)
            .put("name", action.name)
            .put("prompt", action.prompt)
            .put("providerId", action.providerId)
            .put("model", action.model)
            .put("enabled", action.enabled)
            .put("trigger", action.trigger)

    /** Wire JSON → app Action. Fields the server omits fall back to the matching local [existing]
     *  action, then to defaults. */
    internal fun wireToAction(json: JSONObject, existing: Action?): Action {
        // A server item without an id gets a fresh random id, so it never matches a local action
        // and is appended on every pull.
        val id = json.optString("id").ifBlank { UUID.randomUUID().toString() }
        // `optString` without a default yields "" for a missing prompt or model. Name falls back
        // to "Action", the provider to the TORRIRIX id, and trigger and enabled to the matching
        // local action.
        return Action(
            id = id,
            name = json.optString("name", "Action"),
            trigger = json.optString("trigger", existing?.trigger.orEmpty()),
            prompt = json.optString("prompt"),
            providerId = json.optString("providerId", ProviderKind.TORRIRIX.id),
            model = json.optString("model"),
            enabled = if (json.has("enabled")) json.optBoolean("enabled", true) else (existing?.enabled ?: true))
    }

    /** Pull the server's prompts and merge them into the local actions. Returns true if anything changed. */
    suspend fun pullPrompts(): Boolean = withContext(Dispatchers.IO) {
        pullPromptsBody()
    }

    /** Push the local actions to the server. */
    suspend fun pushPrompts() {
        withContext(Dispatchers.IO) { pushPromptsBody() }
    }

    /** Reconciles prompts with the server after sign-in: pull, then push the merged result. */
    suspend fun syncOnSignIn() {
        // Pull runs before push, so the pushed list already holds the server-only prompts merged
        // in.
        withContext(Dispatchers.IO) {
            if (Store.appToken().isBlank()) return@withContext
            pullPrompts()
            pushPrompts()
        }
    }
}
