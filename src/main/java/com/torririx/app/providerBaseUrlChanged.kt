package com.torririx.app

import androidx.compose.runtime.MutableState

/** Editing the base URL clears any previous validation result. */
fun providerBaseUrlChanged(
  baseUrl: MutableState<String>,
  status: MutableState<String?>,
): (String) -> Unit = { raw ->
  baseUrl.value = raw
  status.value = null
}
