/*
 * The Actions tab: each action with its trigger and on/off switch, a new action, and Pro.
 */
package com.torririx.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torririx.app.data.Action

@Composable
fun ActionsScreen(
    prompts: List<Action>,
    cloudLicense: Boolean,
    onEdit: (Action) -> Unit,
    onNewPrompt: () -> Unit,
    onToggle: (String, Boolean) -> Unit,
    onUpgrade: () -> Unit,
) {
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(prompts, key = { it.id }) { action ->
            Card(Modifier.fillMaxWidth().clickable { onEdit(action) }) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(action.name, style = MaterialTheme.typography.titleMedium)
                        Text("Trigger: ${action.trigger} · ${action.provider.displayName}")
                    }
                    Switch(action.enabled, { onToggle(action.id, it) })
                }
            }
        }
        item {
            Button(onNewPrompt, Modifier.fillMaxWidth()) { Text("New action") }
        }
        if (!cloudLicense) {
            item {
                OutlinedButton(onUpgrade, Modifier.fillMaxWidth()) { Text("Go Pro") }
            }
        }
    }
}
