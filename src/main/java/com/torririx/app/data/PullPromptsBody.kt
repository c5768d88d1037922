/*
 * Fetches the cloud prompt vault for the current session and replaces the local actions when the
 * cloud revision is newer, returning whether it did. Pulled entries are matched to local actions
 * first by id, then by a unique name. The match is passed to wireToAction as existing. Each adoption
 * stores the new revision and increments accountChanges so listeners refresh.
 */
package com.torririx.app.data

import kotlinx.coroutines.flow.update
import org.json.JSONArray

/** Adopt the account's cloud prompt vault if it is newer. */
public suspend fun pullPromptsBody(): Boolean {
    // A blank token means signed out, so this returns false without a request.
    val token = Store.appToken().ifBlank { return false }
    // Any exception inside returns false; actions and revision are written only after every entry
    // is parsed.
    return try {
        val body = CloudAccount.request("/api/prompts", "GET", null, authed = true, authToken = token)
        if (Store.appToken() != token) return false // session swapped mid-flight
        val rev = body.optInt("rev", 0)
        val arr = body.optJSONArray("actions") ?: JSONArray()
        // Equal or older revisions are ignored: rev 5 against a stored 5 returns false, and a
        // missing rev reads as 0.
        if (rev <= Store.promptsRev()) false
        else if (arr.length() == 0) {
            Store.saveActions(emptyList()); Store.setPromptsRev(rev)
            CloudAccount.accountChanges.update { it + 1 }; true
        } else {
            val byId = Store.actions.associateBy { it.id }
            // A name that appears twice in the batch disables name matching for every entry
            // carrying it.
            val nameCounts = (0 until arr.length())
                .mapNotNull { arr.optJSONObject(it)?.optString("name") }
                .groupingBy { it }.eachCount()
            val remoteIds = (0 until arr.length())
                .mapNotNull { arr.optJSONObject(it)?.optString("id") }.toSet()
            // Candidates for matching by name: local actions whose id is not in
            // the pulled batch.
            val byNameEligible = Store.actions.filter { it.id !in remoteIds }.groupBy { it.name }
            val parsed = (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { w ->
                    // Without an id match, fall back to the only local candidate
                    // with that name, and only if the name occurs once in the
                    // pulled batch.
                    val eligible = byNameEligible[w.optString("name")].orEmpty()
                    val fallback = byId[w.optString("id")]
                        ?: eligible.singleOrNull()?.takeIf { nameCounts[w.optString("name")] == 1 }
                    val merged = CloudAccount.wireToAction(w, existing = fallback)
                    // A name-matched action keeps its local trigger when the
                    // pulled one is blank.
                    if (fallback != null && byId[w.optString("id")] == null && merged.trigger.isBlank())
                        merged.copy(trigger = fallback.trigger)
                    else merged
                }
            }
            // Legacy default actions are migrated before saving, and the revision is stored
            // alongside them.
            Store.saveActions(Store.migrateLegacyDefaultActions(parsed)); Store.setPromptsRev(rev)
            CloudAccount.accountChanges.update { it + 1 }; true
        }
    } catch (_: Exception) { false }
}
