/*
 * Reports the last AI output, clears the busy flag and closes the report prompt. It then shows
 * either the failure text or a thank-you message.
 */
package com.torririx.app

import androidx.compose.runtime.MutableState

import com.torririx.app.data.Diag

internal suspend fun reportLastAiOutputState(
    reportableOutput: MutableState<Boolean>,
    reportingOutput: MutableState<Boolean>,
    showOutputReport: MutableState<Boolean>,
    outputReportStatus: MutableState<String>
) {
    val failure = Diag.reportLastAiOutput()
    reportingOutput.value = false
    showOutputReport.value = false
    outputReportStatus.value = failure ?: "AI output reported. Thank you."
    // Recomputed after the report, so the flag follows the current diagnostics state.
    reportableOutput.value = Diag.hasReportableAiOutput()
}
