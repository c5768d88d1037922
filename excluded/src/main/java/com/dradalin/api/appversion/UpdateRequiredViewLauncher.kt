package com.dradalin.api.appversion

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.dradalin.api.Clerk
import com.dradalin.api.log.ClerkLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * Finds the update-required activity bundled in the UI library and opens it from the current Clerk
 * activity when the app version is not supported. The activity is looked up by name because it may
 * not be present at compile time.
 */
internal object UpdateRequiredViewLauncher {
  const val UI_LIBRARY_ACTIVITY_CLASS_NAME = "com.dradalin.ui.updaterequired.UpdateRequiredActivity"

  /**
   * Volatile because launch reads it from onActivityResumed, outside the synchronized start and
   * stop; while it is null, launch does nothing.
   */
  @Volatile
  private var updateScreen: ComponentName? = null
  /**
   * Main.immediate keeps collection and startActivity on the main thread, and the SupervisorJob
   * keeps the scope usable after a collector job is cancelled.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private var job: Job? = null

  @Synchronized
  fun start(context: Context, enabled: Boolean) {
    // Stopping first leaves at most one collector after repeated start calls.
    stop()
    if (!enabled) return

    val activity = uiLibraryActivity(context) ?: return
    updateScreen = activity
    job =
      scope.launch {
        // Reacts only when support flips to false: the first status passes, then an emission
        // repeats only after isSupported changes, so repeated unsupported values fire once.
        AppVersionSupport.status
          .distinctUntilChangedBy { it.isSupported }
          .filter { !it.isSupported }
          .collect { Clerk.currentActivity?.get()?.let { launch(it) } }
      }
  }

  @Synchronized
  fun stop() {
    updateScreen = null
    job?.cancel()
    job = null
  }

  /**
   * Handles activities resumed while already unsupported, which the change-only flow would miss.
   */
  fun onActivityResumed(activity: Activity) {
    if (!AppVersionSupport.status.value.isSupported) launch(activity)
  }

  private fun uiLibraryActivity(context: Context): ComponentName? {
    val component = ComponentName(context, UI_LIBRARY_ACTIVITY_CLASS_NAME)
    return try {
      // getActivityInfo throws NameNotFoundException when the component isn't declared for this
      // package.
      context.packageManager.getActivityInfo(component, 0)
      component
    } catch (_: PackageManager.NameNotFoundException) {
      null
    }
  }

  private fun launch(activity: Activity) {
    val component = updateScreen ?: return
    // Skips the update screen itself, so it never restarts over itself, and activities that are
    // already finishing.
    if (activity::class.java.name == UI_LIBRARY_ACTIVITY_CLASS_NAME || activity.isFinishing) return
    try {
      // Start the library activity through its component name so no compile-time reference to it
      // is needed. An existing instance is brought to the front instead of stacking a new one.
      activity.startActivity(
        Intent().setComponent(component).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
      )
    } catch (error: ActivityNotFoundException) {
      // The failure is only logged, so the caller continues without the update screen.
      ClerkLogger.w("Couldn't show the update-required screen: ${error.message}")
    }
  }
}
