/*
 * Validates the cleaned key on the given scope, then either stores it and sets keySaved or shows
 * the error; keyTesting stays true only while validation runs.
 */
package com.torririx.app

import androidx.compose.runtime.MutableState
import com.torririx.app.ai.RewriteClient
import com.torririx.app.data.ProviderKind
import com.torririx.app.data.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Validate the sanitized Groq key and save it only if validation reports no error.
internal class OnboardingSaveAction(
    private val scope: CoroutineScope,
    private val apiKey: MutableState<String>,
    private val keyError: MutableState<String?>,
    private val keyTesting: MutableState<Boolean>,
    private val keySaved: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Sanitized once, so the tested, stored and displayed key are the same string.
        val key = RewriteClient.sanitizeKey(apiKey.value)
        keyError.value = null
        keyTesting.value = true
        scope.launch {
            // A null result means the key passed; otherwise it is the message to show.
            val error = RewriteClient.validateKey(ProviderKind.GROQ, key)
            keyTesting.value = false
            if (error == null) {
                apiKey.value = key // store the cleaned value
                Store.setApiKey(ProviderKind.GROQ, key)
                keySaved.value = true
            } else {
                keyError.value = error
            }
        }
    }
}
