/*
 * The Compose root: the app's colours around the main screen, with the update the opening found
 * offered above it.
 */
package com.torririx.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun AppRoot(opening: AppOpening) {
    val update by opening.update.collectAsState()
    val context = LocalContext.current
    MaterialTheme(
        colorScheme = darkColorScheme(primary = Color(0xFFB39CFF), background = Canvas, surface = Surface),
    ) {
        Surface(color = Canvas) {
            Column(Modifier.statusBarsPadding()) {
                update?.let { found ->
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("TorriRix ${found.versionName} is available.", Modifier.weight(1f))
                        TextButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(found.url))) }) { Text("Update") }
                    }
                }
                MainActivityContent()
            }
        }
    }
}
