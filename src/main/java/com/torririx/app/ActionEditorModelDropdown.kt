/*
 * Shows the model picker as an exposed dropdown whose open or closed flag lives in modelMenu, so
 * the box, the anchor field and every menu item read and write that one flag.
 */
package com.torririx.app

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.torririx.app.data.ProviderKind

// ── Model dropdown ────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ActionEditorModelDropdown(
    modelMenu: MutableState<Boolean>,
    model: MutableState<String>,
    provider: MutableState<ProviderKind>
) {
  // The expand callback is created once by remember and reused across recompositions, so it keeps
  // writing the holder passed on first composition.
  ExposedDropdownMenuBox(
          expanded = modelMenu.value,
          onExpandedChange = remember { { expanded: Boolean -> modelMenu.value = expanded } },
          content = { ActionEditorModelMenuBox(model = model, modelMenu = modelMenu, provider = provider)(this) })
}
