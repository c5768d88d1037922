/*
 * Text-change callback that writes each edited string straight into the shared model state.
 */
package com.torririx.app

import androidx.compose.runtime.MutableState

internal class ActionEditorModelChangeHandler(private val model: MutableState<String>) : (String) -> Unit {
  override fun invoke(text: String) {
      model.value = text
  }
}
