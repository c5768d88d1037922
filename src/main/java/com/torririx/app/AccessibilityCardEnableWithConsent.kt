/*
 * Callable that hands its stored Context to openAccessibility whenever it is invoked.
 */
package com.torririx.app

import android.content.Context

internal class AccessibilityCardEnableWithConsent(
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        openAccessibility(ctx)
    }
}
