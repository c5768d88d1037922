/*
 * Signs in with the typed email and password and shows progress in status. It then clears the busy
 * flag and status and resyncs the signed-in flag and email.
 */
package com.torririx.app

import androidx.compose.runtime.MutableState

import com.torririx.app.data.CloudAccount

internal suspend fun accountSignInEmail(
    signInEmail: MutableState<String>,
    signInPassword: MutableState<String>,
    status: MutableState<String>,
    signingIn: MutableState<Boolean>,
    error: MutableState<String?>,
    onChanged: () -> Unit,
    signedIn: MutableState<Boolean>,
    email: MutableState<String>
) {
    val failure = CloudAccount.signInEmail(
        signInEmail.value,
        signInPassword.value
    ) { message -> status.value = message }
    signingIn.value = false
    status.value = ""
    // The password is cleared only on success, so a failed attempt leaves it in place.
    if (failure != null) error.value = failure else signInPassword.value = ""
    syncAccountState(onChanged, signedIn, email)
}
