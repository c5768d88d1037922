/*
 * Finishes a Pro purchase for the paid email. On success it calls onActivated; otherwise it shows
 * the failure and closes checkout.
 */
package com.torririx.app

import androidx.compose.runtime.MutableState

import com.torririx.app.data.CloudAccount
import com.torririx.app.data.completePurchase

internal suspend fun completeProPurchase(
    paidEmail: String,
    onActivated: () -> Unit,
    activating: MutableState<Boolean>,
    error: MutableState<String>,
    checkoutOpen: MutableState<Boolean>
) {
    val failure = CloudAccount.completePurchase(paidEmail)
    // Cleared before branching, so the busy flag resets on both outcomes.
    activating.value = false
    if (failure == null) onActivated() else {
        error.value = failure
        checkoutOpen.value = false
    }
}
