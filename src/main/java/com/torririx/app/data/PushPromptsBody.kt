/*
 * Uploads a snapshot of the local actions, with the stored revision as baseRev. On HTTP 409 it
 * pulls the cloud vault once, resends the same snapshot and saves it locally. All other failures
 * end silently.
 */
package com.torririx.app.data

import org.json.JSONArray
import org.json.JSONObject

/** Upload the local prompt vault to the cloud vault, best-effort. On a
 *  version conflict, pull the cloud vault once and retry. No-op when
 *  signed out. */
public suspend fun pushPromptsBody() {
    if (!Store.isSignedIn()) return
    // One snapshot serves both the first attempt and the retry.
    val actions = Store.actions.toList()
    try {
        sendPromptActions(actions)
        return
    } catch (e: CloudAccount.CloudError) {
        // Only a version conflict is worth one resync-and-retry.
        if (e.http != 409) return
        CloudAccount.pullPrompts()
    } catch (_: Exception) {
        return
    }
    // Retry failures are swallowed; saving the snapshot restores local actions that the pull may
    // have replaced.
    runCatching {
        sendPromptActions(actions)
        Store.saveActions(actions)
    }
}

private fun sendPromptActions(actions: List<Action>) {
    val arr = JSONArray()
    for (a in actions) arr.put(CloudAccount.actionToWire(a))
    val r = CloudAccount.request("/api/prompts", "PUT",
        JSONObject().put("actions", arr).put("baseRev", Store.promptsRev()),
        authed = true)
    // The stored revision is kept when the response has no rev.
    Store.setPromptsRev(r.optInt("rev", Store.promptsRev()))
}
