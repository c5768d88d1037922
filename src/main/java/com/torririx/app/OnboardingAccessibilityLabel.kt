package com.torririx.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// The accessibility button's label: "Accessibility settings" once enabled,
// "Open Accessibility" before that.
internal class OnboardingAccessibilityLabel(
    private val active: Boolean,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        // active is a plain Boolean, so the label changes only when the caller recreates it with a
        // new value.
        Text(if (active) "Accessibility settings" else "Open Accessibility")
    }
}
