/*
 * Reads this app's package name and version code from the package manager into one immutable
 * value. A missing package entry or a version code below 1 gives null instead of an error, so
 * callers have one case for nothing to check.
 */
package com.dradalin.api.appversion

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat
import com.dradalin.api.log.ClerkLogger

/**
 * The app's package name and `versionCode`, read from the package manager.
 *
 * A value type, not a service: [from] builds one, and there is nothing to start or shut down.
 */
data class AppBuild(
  /** The app's own package name, as reported by the context. */
  val packageName: String,
  val versionCode: Long,
) {
  companion object {
    /**
     * Null when the host app reports no usable version code (below 1) or its package info can't
     * be read; the version check is then skipped.
     */
    fun from(context: Context): AppBuild? =
      try {
        // PackageInfoCompat returns the version code as a Long. The flags value 0 asks for no
        // extra package details, since only the version code is used.
        val versionCode = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
        if (versionCode < 1L) {
          ClerkLogger.w("This app's versionCode is $versionCode, so Clerk won't check its version.")
          null
        } else {
          AppBuild(packageName = context.packageName, versionCode = versionCode)
        }
      } catch (exception: PackageManager.NameNotFoundException) {
        // Not expected in practice: the lookup is for this app's own package.
        ClerkLogger.w("Couldn't read this app's versionCode: ${exception.message}")
        null
      }
  }
}
