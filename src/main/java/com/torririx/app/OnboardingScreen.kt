/*
 * First launch: what TorriRix does, a free Groq key (or a Google sign-in for the built-in AI),
 * the Accessibility switch, then on to the tabs.
 */
package com.torririx.app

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.torririx.app.data.Store

@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val apiKey = remember { mutableStateOf("") }
    val keyError = remember { mutableStateOf<String?>(null) }
    val keyTesting = remember { mutableStateOf(false) }
    val keySaved = remember { mutableStateOf(false) }
    val signingIn = remember { mutableStateOf(false) }
    val signInStatus = remember { mutableStateOf("") }
    val signedIn = remember { mutableStateOf(Store.isSignedIn()) }
    val saveLabel = remember { OnboardingSaveLabel(keyTesting, keySaved) }
    val signInLabel = remember { OnboardingSignInLabel(signingIn) }
    val accessibilityLabel = OnboardingAccessibilityLabel(accessibilityServiceOn(context))

    Column(
        Modifier.fillMaxSize().background(Canvas).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Welcome to TorriRix", style = MaterialTheme.typography.headlineSmall)
        Text("Type your text in any app, add a trigger such as “cg”, and TorriRix replaces it with an AI rewrite.")
        RewriteExample()

        Text("1. Choose your AI", style = MaterialTheme.typography.titleMedium)
        Text("Use a free Groq key, or sign in to use the built-in TorriRix AI.")
        OutlinedButton(OnboardingGetKeyAction(context), content = freeKeyLabel(true))
        OutlinedTextField(
            value = apiKey.value,
            onValueChange = remember { OnboardingApiKeyChanged(apiKey, keyError, keySaved) },
            label = { Text("Groq API key") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Button(remember { OnboardingSaveAction(scope, apiKey, keyError, keyTesting, keySaved) }, enabled = !keyTesting.value) { saveLabel(this) }
        keyError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(remember { OnboardingSignInAction(scope, signingIn, signInStatus, context, signedIn) }) { signInLabel(this) }
        if (signedIn.value) Text("Signed in as ${Store.cloudEmail()}")
        if (signInStatus.value.isNotBlank()) Text(signInStatus.value)

        Text("2. Turn on TorriRix", style = MaterialTheme.typography.titleMedium)
        Text("TorriRix works as an Accessibility service, so it can read and replace the text you type.")
        OutlinedButton(remember { OnboardingAccessibilityAction(context) }) { accessibilityLabel(this) }

        Button(onFinish, Modifier.fillMaxWidth()) { Text("Continue") }
    }
}
