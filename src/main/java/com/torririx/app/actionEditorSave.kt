package com.torririx.app

import androidx.compose.runtime.MutableState
import com.torririx.app.data.Action
import com.torririx.app.data.ProviderKind

/** The action the editor's fields describe; the original keeps its id. */
internal fun editedAction(
    original: Action?,
    name: MutableState<String>,
    trigger: MutableState<String>,
    prompt: MutableState<String>,
    provider: MutableState<ProviderKind>,
    model: MutableState<String>,
    enabled: MutableState<Boolean>,
): Action = (original ?: Action.blank()).copy(
    name = name.value.trim(),
    trigger = trigger.value.trim(),
    prompt = prompt.value.trim(),
    providerId = provider.value.id,
    model = model.value.trim(),
    enabled = enabled.value,
)

/** Hands the edited action to onSave, unless it has a validation error (the screen shows it). */
internal fun actionEditorSave(
    onSave: (Action) -> Unit,
    original: Action?,
    name: MutableState<String>,
    trigger: MutableState<String>,
    prompt: MutableState<String>,
    provider: MutableState<ProviderKind>,
    model: MutableState<String>,
    enabled: MutableState<Boolean>,
) {
    val action = editedAction(original, name, trigger, prompt, provider, model, enabled)
    if (action.validationError() == null) onSave(action)
}
