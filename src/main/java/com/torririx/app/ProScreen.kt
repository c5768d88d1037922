/*
 * TorriRix Pro: buy it through the hosted checkout (when the provider configuration enables it),
 * confirm the payment, or activate a code.
 */
package com.torririx.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.torririx.app.ai.ProviderConfiguration
import com.torririx.app.data.CloudAccount
import kotlinx.coroutines.launch

@Composable
fun ProScreen(onClose: () -> Unit, onActivated: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf("") }
    val purchaseOwner = remember { mutableStateOf("") }
    val checkoutOpen = remember { mutableStateOf(false) }
    val buying = remember { mutableStateOf(false) }
    val activating = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    val checkoutEnabled by ProviderConfiguration.hostedCheckoutEnabled.collectAsState()

    // The hosted checkout page opens in the browser once startProPurchase has found its owner.
    LaunchedEffect(checkoutOpen.value) {
        if (checkoutOpen.value) {
            val page = "${CloudAccount.API_BASE}/checkout?email=${Uri.encode(purchaseOwner.value)}"
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(page)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    Column(
        Modifier.fillMaxSize().background(Canvas).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onClose) { Text("Close") }
        Text("TorriRix Pro", style = MaterialTheme.typography.headlineSmall)
        Text("Rewrite without the trial limits with the built-in TorriRix AI.")
        if (checkoutEnabled) {
            Button({
                buying.value = true
                error.value = ""
                scope.launch { startProPurchase(context, error, purchaseOwner, checkoutOpen, buying) }
            }, Modifier.fillMaxWidth(), enabled = !buying.value) { Text(if (buying.value) "Opening checkout…" else "Get Pro") }
        }
        if (checkoutOpen.value) {
            Text("Finish the checkout in your browser as ${purchaseOwner.value}, then come back.")
            Button({
                activating.value = true
                scope.launch { completeProPurchase(purchaseOwner.value, onActivated, activating, error, checkoutOpen) }
            }, enabled = !activating.value) { Text("I've paid: activate Pro") }
        }
        Text("Have an activation code?", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(code.value, { code.value = it }, Modifier.fillMaxWidth(), label = { Text("Activation code") }, singleLine = true)
        OutlinedButton({
            activating.value = true
            error.value = ""
            scope.launch { activateProAccount(code, activating, error, onActivated) }
        }, enabled = !activating.value && code.value.isNotBlank()) { Text("Activate") }
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
    }
}
