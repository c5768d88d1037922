package com.torririx.app

import androidx.compose.runtime.MutableState

/** Editing the key clears any previous validation result. */
fun providerKeyChanged(key: MutableState<String>, status: MutableState<String?>): (String) -> Unit =
  { raw ->
    key.value = raw
    status.value = null
  }
