/*
 * No-argument callback that hands its stored Context to openAccessibility each time it is invoked.
 */
package com.torririx.app

import android.content.Context

// Open the Accessibility settings.
internal class OnboardingAccessibilityAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        openAccessibility(context)
    }
}
