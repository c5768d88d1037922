/*
 * Runs a key test for the chosen provider and writes the outcome into caller-owned Compose state,
 * ending the testing flag first.
 */
package com.torririx.app

import androidx.compose.runtime.MutableState

import com.torririx.app.ai.RewriteClient
import com.torririx.app.data.ProviderKind

/** Checks a provider key and reports "ok" or "fail:<error>". The base URL is only sent for OpenAI-compatible providers. */
suspend fun validateProviderKey(
    provider: ProviderKind,
    clean: String,
    baseUrlState: MutableState<String>,
    testingState: MutableState<Boolean>,
    statusState: MutableState<String>,
) {
    // Other providers get null, so any base URL typed earlier is ignored for them.
    val baseUrlOrNull = if (provider == ProviderKind.OPENAI_COMPATIBLE) baseUrlState.value else null
    val testError = RewriteClient.validateKey(provider, clean, baseUrlOrNull)
    testingState.value = false
    statusState.value = if (testError == null) "ok" else "fail:$testError"
}
