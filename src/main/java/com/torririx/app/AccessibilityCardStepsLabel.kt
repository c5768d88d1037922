/*
 * Composable row content that draws the text of the accessibility guide's toggle from the shared
 * showSteps state.
 */
package com.torririx.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// The toggle label, which flips once the guide is open.
internal class AccessibilityCardStepsLabel(
    private val showSteps: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Reading showSteps.value here makes Compose redraw the label each time the toggle flips
        // it; true shows the hide text.
        Text(if (showSteps.value) "Hide the step-by-step guide" else "Blocked by “Restricted setting”? See the fix")
    }
}
