/*
 * Asks the account service for the status of a pending gateway checkout, using its gateway and
 * transaction ID. It clears the checkout once the account shows Pro or the gateway reports it not
 * completed. Failed responses, network errors and bad JSON all leave the pending checkout
 * untouched.
 */
package com.torririx.app.data

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

// Best-effort status check of a pending checkout. The result is ignored if the
// signed-in account changed while the request was running.
suspend fun CloudAccount.checkPendingCheckout(): Unit = withContext(Dispatchers.IO) {
    val pending = Store.pendingCheckout() ?: return@withContext
    val signedAt = Store.appToken()
    val emailAt = Store.cloudEmail()
    val path = "purchase-status" +
        "?gateway=${pending.first}&transactionId=${pending.second}"
    try {
        val request = Request.Builder().url("https://account-service.example/api/$path").get().build()
        // newBuilder makes a separate client with a 20-second limit on the whole call, leaving the
        // shared client's settings unchanged.
        client.newBuilder().callTimeout(20, TimeUnit.SECONDS).build()
            .newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use
                if (Store.appToken() != signedAt || Store.cloudEmail() != emailAt) return@use
                val body = JSONObject(response.body.string())
                when (body.optString("status")) {
                    "ready" -> {
                        refresh()
                        // A ready status clears the checkout only if refresh actually set the plan
                        // to pro.
                        if (Store.cloudPlan() == "pro") Store.clearCheckout()
                    }
                    "not_completed" -> Store.clearCheckout()
                }
            }
    } catch (e: Exception) {}
}
