/*
 * Sends text to the built-in cloud AI for rewriting and keeps local usage counters in Store in
 * step with the server's replies. Requests use the saved app token when there is one, or a guest
 * session when it is blank. rewrite wraps rewriteAttempt and turns every failure into a
 * RewriteException: a server error code becomes a user-facing message, and any other exception
 * becomes a network error. The app token is read once before the request and checked again after
 * it.
 */
package com.torririx.app.data

import com.torririx.app.ai.RewriteException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

object CloudAccount {
    private suspend fun rewrite(text: String, instruction: String, actionId: String?): String {
        val appToken = Store.appToken()
        val guest = appToken.isBlank()
        return try {
            rewriteAttempt(text, instruction, actionId, appToken, guest)
        } catch (error: CloudError) {
            // Only a signed-in token is signed out on 401; guest 401s are retried inside
            // rewriteAttempt instead.
            if (!guest && error.http == 401) Store.cloudSignOut()
            // Marking the guest count as 50 lets the check at the top of rewriteAttempt refuse
            // later guest calls without a request.
            if (error.code == "guest_cap_reached") Store.setGuestFreeUsed(50)
            accountChanges.update { it + 1 }
            val message = when (error.code) {
                "sign_in_required" -> "Your session expired. Sign in again in Settings → Account."
                "guest_cap_reached" -> "You've used your 50 free rewrites. Sign in to continue with 1,000 account rewrites."
                "text_too_long" -> "Free trial text is limited to 1,000 characters. Go Pro or use your own provider key for longer text."
                "instructions_too_long" -> "Keep the action's instructions under 4,000 characters."
                "free_cap_reached", "not_activated" -> "You've used all your free rewrites. Go Pro in Settings → Account to remove the trial limits."
                "rate_limited" -> "The built-in AI reached its fair-use limit. Try again shortly."
                "device_not_registered" -> "This phone's Pro slot isn't active. Open Settings → Account and retry the device slot."
                else -> "The built-in AI is unavailable right now. Please try again."
            }
            // The flag is false for each listed account or limit code and true for any other code.
            throw RewriteException(message, error.code !in setOf("sign_in_required", "guest_cap_reached", "guest_device_mismatch", "device_not_registered", "free_cap_reached", "not_activated", "text_too_long", "instructions_too_long", "rate_limited"))
        } catch (error: RewriteException) {
            throw error
        } catch (_: Exception) {
            throw RewriteException("Network error reaching the built-in AI. Please try again.")
        }
    }

    private suspend fun rewriteAttempt(text: String, instruction: String, actionId: String?, appToken: String, guest: Boolean): String {
        if (guest && Store.guestFreeUsed() >= 50) {
            throw RewriteException("You've used your 50 free rewrites. Sign in to continue with 1,000 account rewrites.", false)
        }
        val session = if (guest) guestSession() else appToken
        val body = JSONObject().put("deviceId", Store.cloudDeviceId()).put("text", text).put("instruction", instruction)
        if (!actionId.isNullOrBlank()) body.put("actionId", actionId)
        val response = try {
            request("/api/rewrite", "POST", body, auth = true, token = session)
        } catch (error: CloudError) {
            // A rejected guest session is retried once with a freshly issued one.
            if (!guest || error.http != 401) throw error
            request("/api/rewrite", "POST", body, auth = true, token = guestSession(true))
        }
        // The token can change while the request is suspended, so a reply for the old account is
        // thrown away rather than recorded.
        if (Store.appToken() != appToken) throw RewriteException("Your account changed during the rewrite. Please try again.", false)
        if (!guest && response.has("plan")) Store.setCloudPlan(response.optString("plan"))
        if (response.has("freeRemaining") && !response.isNull("freeRemaining")) {
            val limit = response.optInt("freeLimit", 1000)
            // With freeLimit 50 and freeRemaining 12, used becomes 38; coerceAtLeast keeps used at
            // 0 if remaining exceeds the limit.
            if (guest) Store.setGuestFreeUsed((limit - response.optInt("freeRemaining")).coerceAtLeast(0))
            else {
                Store.setCloudFreeLimit(limit)
                Store.setCloudFreeUsed((limit - response.optInt("freeRemaining")).coerceAtLeast(0))
            }
        }
        accountChanges.update { it + 1 }
        // Prompts are pulled in syncScope, so the rewrite result returns without waiting for them.
        if (!guest && response.optInt("promptsRev", 0) > Store.promptsRev()) syncScope.launch { pullPrompts() }
        // A reply whose text is blank after trimming is treated as an error.
        return response.optString("text").trim().ifEmpty {
            throw RewriteException("The built-in AI returned nothing. Please try again.")
        }
    }
}
