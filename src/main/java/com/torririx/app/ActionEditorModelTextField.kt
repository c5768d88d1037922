/*
 * Editable single-line model field that fills its width and writes every keystroke back into
 * model.
 */
package com.torririx.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class ActionEditorModelTextField(private val model: MutableState<String>) :
    @Composable () -> Unit {
  @Composable
  override fun invoke() {
    OutlinedTextField(
            value = model.value,
            onValueChange =
                remember {
                  // The handler is created only once, so it wraps the model holder passed on first
                  // composition.
                  ActionEditorModelChangeHandler(model)
                },
            singleLine = true,
            modifier = Modifier.fillMaxWidth())
  }
}
