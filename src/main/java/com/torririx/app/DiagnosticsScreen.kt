/*
 * Diagnostics: this install's recent rewrite events, the auto-send switch, and sending, sharing or
 * clearing them.
 */
package com.torririx.app

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.torririx.app.data.Diag

@Composable
fun DiagnosticsScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    val autoSend = remember { mutableStateOf(Diag.autoSend()) }
    val sent = remember { mutableStateOf(false) }
    val lines = remember { mutableStateOf(Diag.recentLines()) }

    Column(
        Modifier.fillMaxSize().background(Canvas).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DiagnosticsScreenBackButton(onClose)()
            Text("Diagnostics", style = MaterialTheme.typography.headlineSmall)
        }
        Text("Install ${Diag.installId()} · ${Diag.count()} events")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Send each event automatically", Modifier.weight(1f))
            Switch(autoSend.value, remember { DiagnosticsAutoSendChangeHandler(autoSend) })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(sendTroubleReport(sent), enabled = lines.value.isNotEmpty()) { Text(if (sent.value) "Sent" else "Send last") }
            OutlinedButton({
                val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, Diag.snapshotText())
                context.startActivity(Intent.createChooser(share, "Share diagnostics").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }) { Text("Share") }
            OutlinedButton({
                Diag.clear()
                lines.value = Diag.recentLines()
            }) { Text("Clear") }
        }
        if (lines.value.isEmpty()) Text("No events yet: trigger a rewrite, then reopen this.")
        for (line in lines.value) Text(line, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
    }
}
