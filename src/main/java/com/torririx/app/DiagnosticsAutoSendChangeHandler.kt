package com.torririx.app

import androidx.compose.runtime.MutableState
import com.torririx.app.data.Diag

internal class DiagnosticsAutoSendChangeHandler(private val autoSend: MutableState<Boolean>) : (Boolean) -> Unit {
  override fun invoke(checked: Boolean) {
      autoSend.value = checked
      // Mirrors the toggle into Diag's auto-send setting after the screen state changes.
      Diag.setAutoSend(checked)
  }
}
