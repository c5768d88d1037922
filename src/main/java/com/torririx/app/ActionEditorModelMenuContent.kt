/*
 * Lists one menu item per model name of the selected provider; choosing one stores it in model and
 * closes the menu.
 */
package com.torririx.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.torririx.app.data.ProviderKind

internal class ActionEditorModelMenuContent(
    private val provider: MutableState<ProviderKind>,
    private val model: MutableState<String>,
    private val modelMenu: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(menuScope: ColumnScope) {
    // The list is read from provider.value on each composition, so switching provider changes the
    // offered models.
    for (option in provider.value.models) {
      // Each click lambda is remembered per option, so an item keeps its own callback across
      // recompositions.
      DropdownMenuItem(
              text = { Text(option) },
              onClick =
                  remember(option) {
                    {
                      model.value = option
                      modelMenu.value = false
                    }
                  })
    }
  }
}
