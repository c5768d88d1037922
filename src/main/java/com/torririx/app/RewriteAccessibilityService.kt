/*
 * The rewrite service, and the guard for its result: the result is null unless focus stayed on the
 * same field and its text is unchanged since submission.
 */
package com.torririx.app

import android.accessibilityservice.AccessibilityService
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.torririx.app.ai.RewriteClient
import com.torririx.app.data.Action
import com.torririx.app.data.Diag
import com.torririx.app.data.Store
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Returns the focused node only if it is still the original editable, non-password node holding the submitted text. */
fun currentRewriteTarget(
    original: AccessibilityNodeInfo,
    focused: AccessibilityNodeInfo?,
    submittedText: String,
): AccessibilityNodeInfo? = focused?.takeIf {
    it == original && it.isEditable && !it.isPassword && it.text?.toString() == submittedText
}

/**
 * Watches text changes in other apps' editable fields. When the text ends with an enabled action's
 * trigger typed after it, the text before the trigger is rewritten and, if the field still holds
 * what was typed, replaced with the rewrite. Each outcome is recorded in Diag and the Store.
 */
class RewriteAccessibilityService : AccessibilityService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var running: Job? = null

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType != AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED || running?.isActive == true) return
        val node = event.source ?: return
        if (!node.isEditable || node.isPassword) return
        val typed = node.text?.toString() ?: return
        val action = Store.actions.firstOrNull { typed.endsWith(" " + it.trigger) && it.enabled && it.trigger.isNotBlank() } ?: return
        val text = typed.dropLast(action.trigger.length).trimEnd()
        if (text.isBlank()) return
        running = scope.launch { rewrite(node, typed, action, text) }
    }

    private suspend fun rewrite(node: AccessibilityNodeInfo, typed: String, action: Action, text: String) {
        val started = System.currentTimeMillis()
        try {
            val result = RewriteClient.rewrite(action, text)
            record("ok", "ok", action, started, text, result, null)
            Diag.rememberAiOutput(result, action.providerId, RewriteClient.lastModel)
            Store.setRewriteTrouble(false)
            Store.setLastError(null)
            val target = currentRewriteTarget(node, findFocus(AccessibilityNodeInfo.FOCUS_INPUT), typed) ?: return
            val arguments = Bundle().apply {
                putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, result)
            }
            target.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val message = e.message ?: "The rewrite failed."
            record("error", RewriteClient.lastReason.ifBlank { "error" }, action, started, text, null, message)
            Store.setRewriteTrouble(true)
            Store.setLastError(message)
        }
    }

    private fun record(outcome: String, reason: String, action: Action, started: Long, text: String, result: String?, error: String?) =
        Diag.rewrite(
            outcome, reason, action.providerId, RewriteClient.lastModel, RewriteClient.lastHttp,
            System.currentTimeMillis() - started, RewriteClient.lastTier, RewriteClient.lastTries,
            RewriteClient.lastFallback, text.length, result?.length ?: -1, error,
        )

    override fun onInterrupt() = Unit

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
