/*
 * Builds a save handler: it sanitizes the key, persists it (plus the base URL for
 * OpenAI-compatible providers), marks the editor as stored and testing, then launches
 * validateProviderKey, which clears testing and sets the status.
 */
package com.torririx.app

import androidx.compose.runtime.MutableState
import com.torririx.app.ai.RewriteClient
import com.torririx.app.data.ProviderKind
import com.torririx.app.data.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Stores the cleaned key, then starts validating it in the given scope. */
fun saveProviderKey(
  provider: ProviderKind,
  scope: CoroutineScope,
  key: MutableState<String>,
  status: MutableState<String?>,
  baseUrl: MutableState<String>,
  stored: MutableState<Boolean>,
  testing: MutableState<Boolean>,
): () -> Unit = {
  val clean = RewriteClient.sanitizeKey(key.value)
  if (clean.isBlank()) {
    // Uses the same "fail:" prefix that validateProviderKey writes for errors.
    status.value = "fail:Enter a key first."
  } else {
    key.value = clean
    Store.setApiKey(provider, clean)
    if (provider == ProviderKind.OPENAI_COMPATIBLE) {
      Store.setBaseUrl(provider, baseUrl.value)
    }
    stored.value = true
    status.value = null
    // Set before launching, so providerTestingLabel shows "Testing…" at once.
    testing.value = true
    scope.launch { validateProviderKey(provider, clean, baseUrl, testing, status) }
  }
}
