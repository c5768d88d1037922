package com.torririx.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings

/** Opens the system's Accessibility settings, where the TorriRix service is turned on. */
fun openAccessibility(context: Context) {
    context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Whether the user has turned on RewriteAccessibilityService. */
fun accessibilityServiceOn(context: Context): Boolean {
    val name = ComponentName(context, RewriteAccessibilityService::class.java).flattenToString()
    val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
    return enabled.split(':').any { it.equals(name, ignoreCase = true) }
}
