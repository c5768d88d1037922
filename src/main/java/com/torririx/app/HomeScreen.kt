/*
 * The Home tab: trouble with the last rewrite and its report, the last AI output's report, the
 * Accessibility card, the update card from the provider configuration, and the example.
 */
package com.torririx.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.torririx.app.ai.ProviderConfiguration
import com.torririx.app.data.Diag
import com.torririx.app.data.Store
import kotlinx.coroutines.launch

@Composable
fun HomeScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val troubleSent = remember { mutableStateOf(false) }
    // Read again on each resume: the rewrite service sets the trouble and the last output while
    // another app is shown.
    val resumes = remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumes.intValue++ }
    val reportableOutput = remember(resumes.intValue) { mutableStateOf(Diag.hasReportableAiOutput()) }
    val reportingOutput = remember { mutableStateOf(false) }
    val showOutputReport = remember { mutableStateOf(false) }
    val outputReportStatus = remember { mutableStateOf("") }
    val showSteps = remember { mutableStateOf(false) }
    val askConsent = remember { mutableStateOf(false) }
    val updateCard by ProviderConfiguration.appUpdateCard.collectAsState()
    val sendLabel = remember { HomeScreenSendLabel(reportingOutput) }
    val stepsLabel = remember { AccessibilityCardStepsLabel(showSteps) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (Store.needsAccountAttention()) {
            HomeCard("Sign in again") { Text(Store.lastError()) }
        } else if (Store.rewriteTrouble()) {
            HomeCard("The last rewrite didn't work") {
                Text(Store.lastError())
                Button(sendTroubleReport(troubleSent), enabled = !troubleSent.value) {
                    Text(if (troubleSent.value) "Report sent" else "Send a diagnostics report")
                }
            }
        }
        if (reportableOutput.value) {
            HomeCard("Something wrong with the last AI output?") {
                if (showOutputReport.value) {
                    Text("Send the last AI output to TorriRix for review? Your own text is not included.")
                    Row {
                        Button({
                            reportingOutput.value = true
                            scope.launch { reportLastAiOutputState(reportableOutput, reportingOutput, showOutputReport, outputReportStatus) }
                        }, enabled = !reportingOutput.value) { sendLabel(this) }
                        TextButton(remember { HomeScreenHideReport(showOutputReport) }) { Text("Cancel") }
                    }
                } else {
                    TextButton({ showOutputReport.value = true }) { Text("Report the last AI output") }
                }
            }
        }
        if (outputReportStatus.value.isNotBlank()) Text(outputReportStatus.value)

        HomeCard("Accessibility") {
            Text(
                if (accessibilityServiceOn(context)) "TorriRix is on. Type your text, then a trigger."
                else "Turn on TorriRix in Accessibility so it can rewrite what you type.",
            )
            Button({ if (Store.hasAccessibilityConsent()) openAccessibility(context) else askConsent.value = true }) {
                Text("Open Accessibility settings")
            }
            TextButton(remember { AccessibilityCardToggleSteps(showSteps) }) { stepsLabel(this) }
            if (showSteps.value) {
                Text(
                    "1. Open Settings → Apps → TorriRix.\n" +
                        "2. Tap ⋮ (top right) → Allow restricted settings.\n" +
                        "3. Return to Accessibility and turn TorriRix on.",
                )
            }
        }
        if (askConsent.value) {
            AlertDialog(
                onDismissRequest = { askConsent.value = false },
                title = { Text("Allow TorriRix to read what you type?") },
                text = { Text(context.getString(R.string.accessibility_description) + " Only the text before a trigger is sent for the rewrite.") },
                confirmButton = {
                    TextButton({
                        Store.setAccessibilityConsent(true)
                        askConsent.value = false
                        AccessibilityCardEnableWithConsent(context)()
                    }) { Text("Agree") }
                },
                dismissButton = { TextButton({ askConsent.value = false }) { Text("Not now") } },
            )
        }

        updateCard?.let { card ->
            HomeCard(card.title) {
                Text(card.message)
                Button({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(card.url))) }) { Text("Open") }
            }
        }
        RewriteExample()
    }
}

@Composable
private fun HomeCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}
