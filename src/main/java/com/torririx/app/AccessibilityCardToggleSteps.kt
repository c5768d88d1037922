package com.torririx.app

import androidx.compose.runtime.MutableState

// Toggle the Accessibility card's step-by-step guide.
internal class AccessibilityCardToggleSteps(
    private val showSteps: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each call flips the flag, so one control both opens and closes the guide.
     */
    override fun invoke() {
        showSteps.value = !showSteps.value
    }
}
