/*
 * Runs two best-effort cleanup jobs concurrently, then updates shared CloudAccount state only
 * after both have finished or failed.
 */
package com.torririx.app.data

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Signs out of Google and releases this device for the given session in parallel,
 * ignoring failures of either. Then resets the login state unless a login is running
 * and bumps the account change counter.
 */
suspend fun signOutCoroutine(token: String) {
    // coroutineScope suspends until both launched children complete, so the state reset below
    // never runs before the sign-out and release calls end.
    coroutineScope {
        launch {
            try {
                NativeGoogleSignIn.signOut()
            } catch (_: Throwable) {
            }
        }

        // A blank token skips the device release call entirely.
        if (token.isNotBlank()) {
            launch {
                try {
                    CloudAccount.request(
                        "/api/device/release",
                        "POST",
                        JSONObject()
                            .put("platform", "mobile")
                            .put("deviceId", Store.cloudDeviceId()),
                        authed = true,
                        authToken = token,
                        timeoutSeconds = 8,
                    )
                } catch (_: Throwable) {
                }
            }
        }
    }

    val login = CloudAccount.loginTask
    // A login task that is still active keeps its state, so a sign-in started during sign-out is
    // not wiped.
    if (login == null || !login.isActive) {
        CloudAccount.loginState.value = CloudAccount.SignInState()
    }
    // The counter rises by one on every sign-out, even when the login state is left untouched.
    CloudAccount.accountChanges.update { it + 1 }
}
