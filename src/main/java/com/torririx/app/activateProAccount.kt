package com.torririx.app

import androidx.compose.runtime.MutableState
import com.torririx.app.data.CloudAccount
import com.torririx.app.data.activate

/**
 * Activates the Pro account with the entered code. On success calls
 * [onActivated]; otherwise the returned error is shown.
 */
suspend fun activateProAccount(
  code: MutableState<String>,
  activating: MutableState<Boolean>,
  error: MutableState<String>,
  onActivated: () -> Unit,
) {
  val err = CloudAccount.activate(code.value)
  // Cleared on both success and failure, so the in-progress state always ends once activation
  // returns.
  activating.value = false
  if (err == null) {
    onActivated()
  } else {
    error.value = err
  }
}
