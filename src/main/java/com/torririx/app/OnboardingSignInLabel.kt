package com.torririx.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// The sign-in button's label: switches to "Waiting for your browser…" while the
// browser round trip is in flight.
internal class OnboardingSignInLabel(
    private val signingIn: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        // Reading signingIn.value makes the label recompose when OnboardingSignInAction sets or
        // clears it around the sign-in call.
        Text(if (signingIn.value) "Waiting for your browser…" else "Sign in with Google")
    }
}
