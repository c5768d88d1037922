/*
 * Runs one shared Google sign-in attempt and returns its error text, or null when it succeeded or
 * no session was obtained. A lock on the account decides whether to reuse the active loginTask or
 * start a new one. The attempt publishes progress through loginState and bumps accountChanges when
 * it ends. Each caller forwards signInState messages to its own callback until the shared result
 * arrives.
 */
package com.torririx.app.data

import com.torririx.app.data.CloudAccount.SignInState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Shared plumbing for Google sign-in.
 *
 * The caller supplies how a [NativeGoogleSession] is obtained. Everything after that is common:
 * exchange the session token for an app token, persist it, register with analytics, and kick off
 * the initial cloud sync.
 *
 * Concurrent calls coalesce into one attempt: a second call while one is still active just waits
 * on the in-flight result instead of starting another.
 */
internal suspend fun CloudAccount.signInUsing(
    startingMessage: String,
    authenticate: suspend () -> NativeGoogleSession?,
    onStatus: (String) -> Unit,
): String? = coroutineScope {
    // Checking loginTask and storing the new one under the same lock stops two callers from both
    // finding no active task and starting two attempts.
    val inFlight = synchronized(this@signInUsing) {
        loginTask?.takeIf { it.isActive } ?: run {
            loginState.value = SignInState(true, startingMessage)
            // Started in syncScope rather than this coroutineScope, so cancelling one waiting
            // caller does not cancel the attempt that other callers await.
            val attempt = syncScope.async {
                var error: String? = null
                try {
                    val session = authenticate() // null = no session; not an error
                    if (session != null) {
                        loginState.value = SignInState(true, "Connecting your account…")
                        // Wait for any in-flight sign-out to finish before exchanging the token.
                        logoutTask?.join()
                        val res = request("/api/session/exchange", "POST", JSONObject()
                            .put("platform", "mobile").put("deviceId", Store.cloudDeviceId()),
                            true, session.token, 20L)
                        val token = res.optString("token")
                        // A blank token or a failed save yields the retry message; email, pending
                        // sign-in, analytics and sync are touched only after the token is stored.
                        error = if (token.isNotBlank() && Store.setAppToken(token)) {
                            // The session's email wins; the server's email is used only when that
                            // is blank.
                            Store.setCloudEmail(session.email.ifBlank { res.optString("email") })
                            Store.clearPendingSignIn()
                            AppMeasurement.registration()
                            syncScope.launch { syncAccount() } // best-effort
                            null
                        } else "Couldn't save your sign-in. Please try again."
                    }
                } catch (e: Exception) {
                    // Cancellation is rethrown so a cancelled attempt ends cancelled instead of
                    // reporting its message as a sign-in error.
                    if (e is CancellationException) throw e
                    error = e.message ?: "Sign-in couldn't complete. Please try again."
                }
                // Reached on success, on a caught failure and when authenticate returned null
                // (error stays null), so the busy flag always clears and observers always see a
                // change.
                loginState.value = SignInState(false, "", error)
                accountChanges.update { it + 1 }
                error
            }
            loginTask = attempt
            attempt
        }
    }
    // Relay status from the *shared* attempt — not just our own — so a second caller coalescing onto
    // an in-flight attempt still sees its progress.
    val relay = launch { signInState.collect { onStatus(it.message) } }
    try {
        inFlight.await()
    } finally {
        // The relay is cancelled even if await throws; coroutineScope waits for its children, so
        // it could not return while the collector still ran.
        relay.cancel()
    }
}
