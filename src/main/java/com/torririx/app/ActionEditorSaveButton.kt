/*
 * Save button for the action editor: the composable remembers a click handler that holds onSave,
 * the original action and the editor's state holders. Each click passes them all to
 * actionEditorSave. The handler keeps the MutableState objects rather than their values, so it
 * reads what the user has typed at click time even though it is rebuilt only when onSave or
 * original changes. The remember keys leave out the state holders, so the same instances must be
 * passed on every recomposition.
 */
package com.torririx.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.torririx.app.data.Action
import com.torririx.app.data.ProviderKind

// -- Save -----------------------------------------------------------------
internal class ActionEditorSaveButton(
    private val onSave: (Action) -> Unit,
    private val original: Action?,
    private val name: MutableState<String>,
    private val trigger: MutableState<String>,
    private val prompt: MutableState<String>,
    private val provider: MutableState<ProviderKind>,
    private val model: MutableState<String>,
    private val enabled: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // The click handler is rebuilt only when the save callback or the edited action changes.
        val saveClick = remember(onSave, original) {
            ActionEditorSaveClick(onSave, original, name, trigger, prompt, provider, model, enabled)
        }
        TextButton(saveClick, content = { Text("Save") })
    }
}

private class ActionEditorSaveClick(
    private val onSave: (Action) -> Unit,
    private val original: Action?,
    private val name: MutableState<String>,
    private val trigger: MutableState<String>,
    private val prompt: MutableState<String>,
    private val provider: MutableState<ProviderKind>,
    private val model: MutableState<String>,
    private val enabled: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // All the work happens in actionEditorSave; this class only turns that eight-argument call
        // into the no-argument click handler that TextButton expects.
        actionEditorSave(onSave, original, name, trigger, prompt, provider, model, enabled)
    }
}
