/*
 * Checks the purchase code's format, then runs a single background task that stores the code,
 * clears the pending checkout, confirms the signed-in account matches the checkout email, and
 * activates the code. The task runs in syncScope and is recorded in purchaseTask under a lock on
 * CloudAccount, so callers arriving at the same time await one result.
 */
package com.torririx.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

// Accept a purchase code: the code is remembered before activation begins,
// then activated on the account that started the checkout.
// A purchase task that is still running is shared instead of starting another one.
suspend fun CloudAccount.acceptPurchase(code: String, ownerEmail: String): String? = withContext(Dispatchers.IO) {
    // The whole string must fit the pattern, so lowercase letters, the digits 0 and 1, and
    // surrounding spaces are all rejected before anything is stored.
    if (!code.matches(Regex("CG-[A-Z2-9]{4}-[A-Z2-9]{4}-[A-Z2-9]{4}"))) {
        return@withContext "The purchase code couldn\'t be read. Please retry."
    }
    val task = synchronized(CloudAccount) {
        val existing = purchaseTask
        if (existing != null && existing.isActive) return@synchronized existing
        val created = syncScope.async {
            // Storing the code first keeps it after a wrong-account or failed activation; it is
            // cleared only when activate returns null.
            Store.rememberPurchase(code, ownerEmail)
            Store.clearCheckout()
            if (!Store.isSignedIn() || Store.cloudEmail() != ownerEmail) {
                return@async "Sign in to the account you used before checkout to activate Pro."
            }
            val error = CloudAccount.activate(code)
            if (error == null) Store.clearPurchase()
            error
        }
        purchaseTask = created
        created
    }
    task.await()
}
