package com.torririx.app

import androidx.compose.runtime.MutableState

// Editing/clearing the key field invalidates any earlier "saved" state, so the
// button goes back to "Save key" for the new value.
internal class OnboardingApiKeyChanged(
    private val apiKey: MutableState<String>,
    private val keyError: MutableState<String?>,
    private val keySaved: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        apiKey.value = text
        // Clearing the error on each edit keeps an old validation message off text it never
        // checked.
        keyError.value = null
        keySaved.value = false
    }
}
