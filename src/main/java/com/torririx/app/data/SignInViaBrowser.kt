/*
 * Awaits the attempt that beginSignIn returns while a child coroutine forwards signInState
 * messages to onStatus, cancelling that relay in finally so coroutineScope can return on success
 * or failure.
 */
package com.torririx.app.data

import android.content.Context
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Starts the browser sign-in and waits for its result, relaying status messages to [onStatus]
 * while it runs.
 */
internal suspend fun CloudAccount.signInViaBrowser(context: Context, onStatus: (String?) -> Unit): String? =
    coroutineScope {
        val inFlight = beginSignIn(context, true)
        val relay = launch { signInState.collect { onStatus(it.message) } }
        try {
            inFlight.await()
        } finally {
            relay.cancel()
        }
    }
