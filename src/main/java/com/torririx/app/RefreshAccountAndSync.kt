/*
 * Awaits a cloud account refresh first, then resyncs the signed-in flag and email.
 */
package com.torririx.app

import androidx.compose.runtime.MutableState

import com.torririx.app.data.CloudAccount

internal suspend fun refreshAccountAndSync(
    onChanged: () -> Unit,
    signedIn: MutableState<Boolean>,
    email: MutableState<String>
) {
    CloudAccount.refresh()
    syncAccountState(onChanged, signedIn, email)
}
