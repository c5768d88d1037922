/*
 * Immutable snapshot that the support resolver publishes. supported builds the permissive form,
 * with no minimum or URL, used whenever nothing is enforced, such as before configuration or when
 * no policy matches.
 */
package com.dradalin.api.appversion

/**
 * What is currently known about this app's version support.
 *
 * [minimumVersion] and [updateUrl] are filled from the server's answer or the environment policy
 * when either names them; their absence means nothing is known, not that nothing is required.
 */
data class AppVersionSupportStatus(
  val isSupported: Boolean,
  val currentVersion: Long?,
  val minimumVersion: Long? = null,
  val updateUrl: String? = null,
) {
  companion object {
    fun supported(currentVersion: Long?) = AppVersionSupportStatus(isSupported = true, currentVersion = currentVersion)
  }
}
