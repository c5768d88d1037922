/*
 * No-argument callback that clears the shared showOutputReport state, so composables reading it
 * recompose without the report.
 */
package com.torririx.app

import androidx.compose.runtime.MutableState

// Dismiss the output report.
internal class HomeScreenHideReport(
    private val showOutputReport: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showOutputReport.value = false
    }
}
