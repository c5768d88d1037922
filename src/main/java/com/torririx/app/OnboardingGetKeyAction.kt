package com.torririx.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.torririx.app.data.ProviderKind

// Open Groq's API key page in the browser.
internal class OnboardingGetKeyAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Throws ActivityNotFoundException when no app on the device handles this view intent.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ProviderKind.GROQ.apiKeyUrl)))
    }
}
