/*
 * Text-field change handler that stores each new string into the name state.
 */
package com.torririx.app

import androidx.compose.runtime.MutableState

internal class ActionEditorNameChange(
    private val name: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        name.value = text
    }
}
