package com.torririx.app

import androidx.compose.runtime.MutableState
import com.torririx.app.data.Store

/** Re-reads the signed-in flag and email from the Store into the screen's state, then reports the change. */
internal fun syncAccountState(onChanged: () -> Unit, signedIn: MutableState<Boolean>, email: MutableState<String>) {
    signedIn.value = Store.isSignedIn()
    email.value = Store.cloudEmail()
    onChanged()
}
