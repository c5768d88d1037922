/*
 * The Account tab: sign in (Google or email), refresh, sign out, the measurement choice, Pro and
 * Diagnostics.
 */
package com.torririx.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.torririx.app.data.AppMeasurement
import com.torririx.app.data.CloudAccount
import com.torririx.app.data.Store
import kotlinx.coroutines.launch

@Composable
fun AccountScreen(onOpenPro: () -> Unit, onOpenDiagnostics: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val signedIn = remember { mutableStateOf(Store.isSignedIn()) }
    val email = remember { mutableStateOf(Store.cloudEmail()) }
    val plan = remember { mutableStateOf(Store.cloudPlan()) }
    val signingIn = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val signInEmail = remember { mutableStateOf("") }
    val signInPassword = remember { mutableStateOf("") }
    val measurementError = remember { mutableStateOf<String?>(null) }
    val consent by AppMeasurement.consent.collectAsState()
    val onChanged = { plan.value = Store.cloudPlan() }
    // Sign-in, sign-out, a sync and a refresh bump the account revision: the account is read again.
    val revision by CloudAccount.accountRevision.collectAsState()
    LaunchedEffect(revision) { syncAccountState(onChanged, signedIn, email) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Account", style = MaterialTheme.typography.headlineSmall)
        if (signedIn.value) {
            Text("Signed in as ${email.value}")
            Text(if (plan.value == "pro") "Plan: Pro" else "Plan: Free (${Store.cloudFreeUsed()} of ${Store.cloudFreeLimit()} rewrites used)")
            Row {
                OutlinedButton(AccountScreenRefreshClick(scope, onChanged, signedIn, email)) { Text("Refresh") }
                TextButton({
                    CloudAccount.signOut()
                    syncAccountState(onChanged, signedIn, email)
                }) { Text("Sign out") }
            }
        } else {
            Button(AccountScreenSignInClick(scope, signingIn, error, status, context, onChanged, signedIn, email), enabled = !signingIn.value) {
                Text("Sign in with Google")
            }
            OutlinedTextField(signInEmail.value, { signInEmail.value = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
            OutlinedTextField(
                signInPassword.value, { signInPassword.value = it }, Modifier.fillMaxWidth(),
                label = { Text("Password") }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
            )
            OutlinedButton({
                signingIn.value = true
                error.value = null
                scope.launch { accountSignInEmail(signInEmail, signInPassword, status, signingIn, error, onChanged, signedIn, email) }
            }, enabled = !signingIn.value) { Text("Sign in with email") }
        }
        if (status.value.isNotBlank()) Text(status.value)
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        Button(onOpenPro, Modifier.fillMaxWidth()) { Text(if (plan.value == "pro") "TorriRix Pro" else "Go Pro") }

        Text("Measurement", style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(AppMeasurement.disclosure, Modifier.weight(1f))
            Switch(consent, { scope.launch { applyMeasurementEnabled(it, measurementError) } })
        }
        measurementError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        TextButton(onOpenDiagnostics) { Text("Diagnostics") }
    }
}
