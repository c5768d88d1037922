package com.torririx.app

import androidx.compose.runtime.MutableState
import com.torririx.app.data.ProviderKind
import com.torririx.app.data.Store

/** Clears this provider's stored key (and base URL for OpenAI-compatible providers) and resets the editor state. */
fun resetProviderKey(
  provider: ProviderKind,
  key: MutableState<String>,
  baseUrl: MutableState<String>,
  stored: MutableState<Boolean>,
  status: MutableState<String?>,
): () -> Unit = {
  Store.setApiKey(provider, "")
  if (provider == ProviderKind.OPENAI_COMPATIBLE) Store.setBaseUrl(provider, "")
  key.value = ""
  if (provider == ProviderKind.OPENAI_COMPATIBLE) baseUrl.value = ""
  stored.value = false
  status.value = null
}
