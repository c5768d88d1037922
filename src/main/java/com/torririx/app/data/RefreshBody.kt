/*
 * Refreshes the stored account state from /api/me for the current token, and drops the results if
 * the session changes mid-request. An active license triggers device registration, whose
 * registered flag sets the license state. A device_limit error clears that state, while other
 * errors fall through to the outer handlers.
 */
package com.torririx.app.data

import kotlinx.coroutines.flow.update
import org.json.JSONObject

/** Re-fetch /me: updates email, plan, license state and built-in usage.
 *  Best-effort; a 401 for the current session signs out. Listeners are
 *  notified on every exit. */
public suspend fun refreshBody() {
    val token = Store.appToken()
    if (token.isBlank()) return
    try {
        val me = CloudAccount.request("/api/me", "GET", null, authed = true, authToken = token)
        if (Store.appToken() != token) return // session swapped mid-flight
        // A blank email leaves the stored one unchanged.
        me.optString("email").ifBlank { null }?.let { Store.setCloudEmail(it) }
        // A missing or blank plan is stored as free.
        Store.setCloudPlan(me.optString("plan", "free").ifBlank { "free" })
        val status = me.optJSONObject("license")?.optString("status") ?: ""
        if (status == "active") {
            // An active license counts only once this device is registered.
            try {
                val reg = CloudAccount.request("/api/device/register", "POST",
                    JSONObject().put("platform", "mobile").put("deviceId", Store.cloudDeviceId()),
                    authed = true, authToken = token)
                // Returning here still increments accountChanges through finally, but leaves the
                // license state untouched.
                if (Store.appToken() != token) return
                Store.setCloudLicenseActive(reg.optBoolean("registered"))
            } catch (e: CloudAccount.CloudError) {
                // Any other CloudError propagates, so a 401 from registration still signs out.
                if (e.code != "device_limit") throw e
                Store.setCloudLicenseActive(false)
            }
        } else {
            Store.setCloudLicenseActive(false)
        }
        me.optJSONObject("builtin")?.let {
            // A missing freeUsed keeps the stored count; a missing freeLimit becomes 1000.
            Store.setCloudFreeUsed(it.optInt("freeUsed", Store.cloudFreeUsed()))
            Store.setCloudFreeLimit(it.optInt("freeLimit", 1000))
        }
    } catch (e: CloudAccount.CloudError) {
        // Revoked session: sign out, unless the session has already changed.
        if (e.http == 401 && Store.appToken() == token) Store.cloudSignOut()
    } catch (_: Exception) {
        // Transient failure: keep the current state.
    } finally {
        CloudAccount.accountChanges.update { it + 1 }
    }
}
