/*
 * Sign-in click handler that sets signingIn, clears the error and shows a first status line. It
 * then suspends on CloudAccount.signIn, which streams progress text into status. Afterwards it
 * resets both, records any failure and syncs signedIn and email.
 */
package com.torririx.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.torririx.app.data.CloudAccount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts a cloud sign-in unless one is already running, showing progress in the status line.
internal class AccountScreenSignInClick(
    private val scope: CoroutineScope,
    private val signingIn: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val status: MutableState<String>,
    private val context: Context,
    private val onChanged: () -> Unit,
    private val signedIn: MutableState<Boolean>,
    private val email: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Guard against double taps: a click while a sign-in is still pending does nothing.
        if (signingIn.value) return
        signingIn.value = true
        error.value = null
        status.value = "Opening your browser…"
        scope.launch {
            val failure = CloudAccount.signIn(context) { s -> status.value = s }
            signingIn.value = false
            status.value = ""
            // A null result leaves the cleared error untouched; any returned string becomes the
            // error.
            if (failure != null) error.value = failure
            syncAccountState(onChanged, signedIn, email)
        }
    }
}
