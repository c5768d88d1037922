package com.torririx.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Send-report button label: shows "Sending…" while the report is being sent.
internal class HomeScreenSendLabel(
    private val reportingOutput: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        // Reading reportingOutput.value here recomposes the label whenever the sending flag flips.
        Text(if (reportingOutput.value) "Sending…" else "Send report")
    }
}
