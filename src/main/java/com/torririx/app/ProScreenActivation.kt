/*
 * Finishes the Pro purchase using the stored cloud email, then routes the outcome into Compose
 * state held by the caller.
 */
package com.torririx.app

import androidx.compose.runtime.MutableState

import com.torririx.app.data.CloudAccount
import com.torririx.app.data.completePurchase
import com.torririx.app.data.Store

/**
 * Completes the purchase for the signed-in cloud account. A null result means success; anything else is the
 * error message to show.
 */
suspend fun activatePro(
    onActivated: () -> Unit,
    activatingState: MutableState<Boolean>,
    errorState: MutableState<String>,
) {
    val error = CloudAccount.completePurchase(Store.cloudEmail())
    // Cleared before branching, so the spinner stops whether the purchase succeeded or failed.
    activatingState.value = false
    if (error == null) {
        onActivated()
    } else {
        errorState.value = error
    }
}
