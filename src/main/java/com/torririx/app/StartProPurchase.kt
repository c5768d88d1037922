/*
 * Starts a Pro purchase by signing in if needed and syncing the account. It then either reports an
 * existing Pro plan or opens hosted checkout for the signed-in email.
 */
package com.torririx.app

import android.content.Context

import androidx.compose.runtime.MutableState

import com.torririx.app.ai.ProviderConfiguration
import com.torririx.app.data.CloudAccount
import com.torririx.app.data.Store

internal suspend fun startProPurchase(
    context: Context,
    error: MutableState<String>,
    purchaseOwner: MutableState<String>,
    checkoutOpen: MutableState<Boolean>,
    buying: MutableState<Boolean>
) {
    // Sign-in progress messages are discarded here, and only the failure text is kept.
    val signInFailure = if (Store.isSignedIn()) {
        null
    } else {
        CloudAccount.signIn(context) { _ -> }
    }
    if (signInFailure != null) {
        error.value = signInFailure
        buying.value = false
        return
    }
    // A null failure alone does not end the flow. If the store is still signed out, the purchase
    // stops without setting an error.
    if (!Store.isSignedIn()) {
        buying.value = false
        return
    }
    // Sync the account so the plan check below sees the current state
    CloudAccount.syncAccount(true)
    if (Store.cloudPlan() == "pro") {
        error.value = "Your account already has Pro. Open Account to manage your active installation."
    } else if (ProviderConfiguration.hostedCheckoutEnabled.value) {
        // The checkout owner is taken from the email of the account that was just synced.
        purchaseOwner.value = Store.cloudEmail()
        checkoutOpen.value = true
    }
    buying.value = false
}
