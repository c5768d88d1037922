/*
 * Sends the trimmed code and this device's ID to the activate endpoint, then stores the returned
 * plan and an active license locally and refreshes the account. Null means success; every failure
 * comes back as a message for the user.
 */
package com.torririx.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

// Activate a purchase code for this device on the signed-in account.
suspend fun CloudAccount.activate(code: String): String? = withContext(Dispatchers.IO) {
    // The token is read once and sent as tokenOverride, then compared again after the response, so
    // a result meant for an account that signed out or switched is not stored.
    val beforeToken = Store.appToken()
    if (beforeToken.isBlank()) return@withContext "Please sign in with Google first."
    val clean = code.trim()
    if (clean.isEmpty()) return@withContext "Enter your activation code."
    try {
        val body = CloudAccount.request(
            "/api/activate", "POST",
            JSONObject().put("code", clean).put("platform", "mobile").put("deviceId", Store.cloudDeviceId()),
            authed = true, authToken = beforeToken
        )
        if (Store.appToken() != beforeToken) return@withContext "Your account changed. Please try activation again."
        if (!body.optBoolean("activated")) return@withContext "Activation failed. Please try again."
        // A missing or blank plan falls back to pro; for example, a response with activated true
        // and plan "" stores "pro".
        val plan = body.optString("plan", "pro").ifBlank { "pro" }
        Store.setCloudPlan(plan)
        Store.setCloudLicenseActive(true)
        CloudAccount.refresh()
        null
    } catch (e: CloudAccount.CloudError) {
        // Server error codes map to specific messages, and any unrecognised code gets the generic
        // failure text.
        when (e.code) {
            "invalid_code" -> "That code isn\'t valid. Double-check it."
            "code_in_use" -> "That code is already linked to another account."
            "sign_in_required" -> "Please sign in with Google again."
            "device_limit" -> "Your account has reached its five-device limit. Sign out on a registered device, then retry here."
            else -> "Activation failed. Please try again."
        }
    } catch (e: Exception) { "Network error. Please try again." }
}
