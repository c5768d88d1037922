/*
 * Toggle callback that writes each checked value straight into the shared boolean state.
 */
package com.torririx.app

import androidx.compose.runtime.MutableState

internal class ActionEditorEnabledChangeHandler(private val enabled: MutableState<Boolean>) : (Boolean) -> Unit {
  override fun invoke(checked: Boolean) {
      enabled.value = checked
  }
}
