// Stands in for the three small hosts: account-service.example (gateway purchase status, always
// still pending because nothing is ever paid), reports.example (diagnostics uploads and AI-output
// reports, kept for tests to read) and updates.example (the version manifest, settable by tests).
package com.torririx.stubs

import org.json.JSONObject

internal class MinorServices : StubService {
    @Volatile var updateManifest = """{"android": {"versionCode": 1, "version": "1.0", "url": "https://updates.example/download/torririx-1.0.apk"}}"""
    val diag = mutableListOf<JSONObject>()
    val reports = mutableListOf<JSONObject>()

    override fun handle(call: StubCall): StubReply? = when ("${call.host} ${call.route}") {
        "account-service.example GET /api/purchase-status" ->
            if (call.query["gateway"].isNullOrBlank() || call.query["transactionId"].isNullOrBlank()) errorJson(400, "missing_transaction")
            else json(jsonOf("status" to "pending"))
        "reports.example POST /api/diag" -> keep(diag, call)
        "reports.example POST /api/report" -> keep(reports, call)
        "updates.example GET /version.json" -> StubReply(200, updateManifest)
        else -> null
    }

    private fun keep(into: MutableList<JSONObject>, call: StubCall): StubReply {
        val body = runCatching { JSONObject(call.rawBody) }.getOrNull() ?: return errorJson(400, "invalid_json")
        into += body
        return json(jsonOf("ok" to true))
    }
}
