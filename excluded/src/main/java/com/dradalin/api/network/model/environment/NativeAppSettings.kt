/*
 * Models native app settings as a minimum supported version policy: a list of Android entries,
 * each pairing a package name with a minimum version and an optional update URL. Defaults let
 * absent keys decode to an empty policy.
 */
package com.dradalin.api.network.model.environment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Native app configuration.
 *
 * Currently holds the minimum supported version policy.
 */
@Serializable
public data class NativeAppSettings(
  @SerialName("minimum_supported_version")
  val minimumSupportedVersion: MinimumSupportedVersion = MinimumSupportedVersion(),
) {
  /**
   * A missing android key yields an empty list; present entries are decoded through
   * AndroidPolicyListSerializer.
   */
  @Serializable
  public data class MinimumSupportedVersion(
    @SerialName("android")
    @Serializable(with = AndroidPolicyListSerializer::class)
    val android: List<AndroidPolicy> = emptyList(),
  )

  /**
   * A single Android version policy entry.
   *
   * @property packageName The Android application package name.
   * @property minimumVersion The minimum supported version.
   * @property updateUrl Optional update URL.
   */
  @Serializable
  public data class AndroidPolicy(
    @SerialName("package_name")
    val packageName: String,
    @SerialName("minimum_version")
    val minimumVersion: String,
    @SerialName("update_url")
    val updateUrl: String? = null,
  )
}
