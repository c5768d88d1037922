/*
 * Builds the dropdown body: a read-only anchor field that shows the chosen model with an arrow
 * icon tied to modelMenu, and a menu of the current provider's models. The enclosing box opens the
 * menu by setting modelMenu, and dismissal or an item click closes it.
 */
package com.torririx.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.torririx.app.data.ProviderKind

@OptIn(ExperimentalMaterial3Api::class)
internal class ActionEditorModelMenuBox(
    private val model: MutableState<String>,
    private val modelMenu: MutableState<Boolean>,
    private val provider: MutableState<ProviderKind>
) : @Composable (ExposedDropdownMenuBoxScope) -> Unit {
  @Composable
  override fun invoke(boxScope: ExposedDropdownMenuBoxScope) {
    // menuAnchor and ExposedDropdownMenu are members of the box scope, so they resolve only inside
    // this with block.
    with(boxScope) {
      // Read-only field; the value only changes through the menu below.
      OutlinedTextField(
              value = model.value,
              onValueChange = {},
              readOnly = true,
              trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = modelMenu.value) },
              modifier = Modifier.menuAnchor().fillMaxWidth())
      // Tapping outside or pressing back only sets modelMenu to false and leaves the model value
      // as it was.
      ExposedDropdownMenu(
              expanded = modelMenu.value,
              onDismissRequest = remember { { modelMenu.value = false } },
              content = { ActionEditorModelMenuContent(provider = provider, model = model, modelMenu = modelMenu)(this) })
    }
  }
}
