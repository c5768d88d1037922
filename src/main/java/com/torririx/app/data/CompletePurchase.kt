/*
 * Confirms a finished gateway purchase by syncing the account, then clears the pending checkout
 * once the plan reads pro. It shares purchaseTask and the CloudAccount lock with acceptPurchase,
 * so a call made while either task is active awaits that task instead.
 */
package com.torririx.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

// Complete a gateway purchase on the account signed in with the purchase email.
// A purchase task that is still running is shared instead of starting another one.
suspend fun CloudAccount.completePurchase(purchaseEmail: String): String? = withContext(Dispatchers.IO) {
    val task = synchronized(CloudAccount) {
        val existing = purchaseTask
        if (existing != null && existing.isActive) return@synchronized existing
        val created = syncScope.async {
            if (!Store.isSignedIn()) return@async "Sign in with your purchase email to use Pro."
            // A blank purchase email skips this check; otherwise the email comparison ignores
            // case.
            if (purchaseEmail.isNotBlank() && !Store.cloudEmail().equals(purchaseEmail, true)) {
                return@async "This purchase is linked to $purchaseEmail. Sign in using that email."
            }
            syncAccount(waitForRunning = true)
            // If the plan is not pro yet, a message is returned and the checkout stays pending for
            // a later status check.
            if (Store.cloudPlan() == "pro") {
                Store.clearCheckout()
                null
            } else {
                "Your payment is still confirming. Refresh your account shortly; Pro is linked to your email."
            }
        }
        purchaseTask = created
        created
    }
    task.await()
}
