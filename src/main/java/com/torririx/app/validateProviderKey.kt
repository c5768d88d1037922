package com.torririx.app

import androidx.compose.runtime.MutableState
import com.torririx.app.ai.RewriteClient
import com.torririx.app.data.ProviderKind

/** Validates a just-saved key with the provider; reports ok or the failure cause. */
suspend fun validateProviderKey(
  provider: ProviderKind,
  clean: String,
  baseUrl: MutableState<String>,
  testing: MutableState<Boolean>,
  status: MutableState<String?>,
) {
  // Only OpenAI-compatible providers pass a base URL; all others get null.
  val err =
    RewriteClient.validateKey(
      provider,
      clean,
      if (provider == ProviderKind.OPENAI_COMPATIBLE) baseUrl.value else null,
    )
  testing.value = false
  // Status is "ok", or "fail:" followed by the cause.
  status.value = if (err == null) "ok" else "fail:$err"
}
