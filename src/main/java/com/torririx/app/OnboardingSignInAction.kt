package com.torririx.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.torririx.app.data.CloudAccount
import com.torririx.app.data.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Sign the user in through CloudAccount. Progress messages go to the status
// line; afterwards the status shows any problem and the signed-in flag is
// refreshed from the Store. Ignored while a sign-in is already running.
internal class OnboardingSignInAction(
    private val scope: CoroutineScope,
    private val signingIn: MutableState<Boolean>,
    private val signInStatus: MutableState<String>,
    private val context: Context,
    private val signedIn: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Ignore repeat taps while a sign-in is running, so only one browser round trip and one
        // status stream exist at a time.
        if (signingIn.value) return
        signingIn.value = true
        signInStatus.value = "Opening your browser…"
        scope.launch {
            val problem =
                CloudAccount.signIn(context) { status ->
                    signInStatus.value = status
                }
            // A null problem means success, so the status line is cleared; otherwise it shows the
            // problem text.
            signingIn.value = false
            signInStatus.value = problem ?: ""
            // The signed-in flag is re-read from the Store because signIn returns only a problem
            // message, not the account state.
            signedIn.value = Store.isSignedIn()
        }
    }
}
