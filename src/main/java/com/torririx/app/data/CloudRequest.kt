/*
 * Turns a URL, HTTP method, optional JSON object and optional token into a single OkHttp Request.
 */
package com.torririx.app.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Builds a cloud request with optional Bearer auth and JSON body; POST and PUT always get a body. */
fun buildCloudRequest(
    url: String,
    method: String,
    body: JSONObject?,
    token: String?,
): Request {
    val builder = Request.Builder().url(url)
    // A null, empty or whitespace-only token sends the request with no Authorization header.
    if (!token.isNullOrBlank()) {
        builder.addHeader("Authorization", "Bearer $token")
    }
    val mediaType = "application/json; charset=utf-8".toMediaType()
    val jsonBody = body?.toString()?.toRequestBody(mediaType)
    builder.method(
        method,
        when {
            // OkHttp requires a body for POST and PUT, so a null body becomes an empty JSON
            // object; other methods pass jsonBody through, so callers must give null for GET or
            // HEAD, where OkHttp rejects any body.
            method == "POST" || method == "PUT" -> jsonBody ?: "{}".toRequestBody(mediaType)
            else -> jsonBody
        },
    )
    return builder.build()
}
