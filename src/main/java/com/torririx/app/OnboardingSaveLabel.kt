/*
 * Composable label that reads both save-state flags, so it recomposes as OnboardingSaveAction
 * changes them.
 */
package com.torririx.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// The save button's label reflects its phase: Testing… → Saved ✓ → Save key.
internal class OnboardingSaveLabel(
    private val keyTesting: MutableState<Boolean>,
    private val keySaved: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        Text(
            when {
                // Testing is checked first: a second save after an earlier success leaves keySaved
                // true, yet the label should show progress.
                keyTesting.value -> "Testing…"
                keySaved.value -> "Saved ✓"
                else -> "Save key"
            },
        )
    }
}
