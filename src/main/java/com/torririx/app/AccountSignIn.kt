/*
 * Runs the cloud sign-in in a coroutine and shows each progress message in status. It then clears
 * the busy flag and status and resyncs account state.
 */
package com.torririx.app

import android.content.Context

import androidx.compose.runtime.MutableState

import com.torririx.app.data.CloudAccount

internal suspend fun accountSignIn(
    context: Context,
    status: MutableState<String>,
    signingIn: MutableState<Boolean>,
    error: MutableState<String?>,
    onChanged: () -> Unit,
    signedIn: MutableState<Boolean>,
    email: MutableState<String>
) {
    val failure = CloudAccount.signIn(context) { message -> status.value = message }
    signingIn.value = false
    status.value = ""
    // A null result means success, and the error state is then left unchanged.
    if (failure != null) error.value = failure
    syncAccountState(onChanged, signedIn, email)
}
