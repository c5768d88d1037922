/*
 * Parsing helpers for version policy strings and answer meta fields. Any unexpected shape yields
 * null or false, so callers fall back instead of failing.
 */
@file:JvmName("AppVersionSupportKt")

package com.dradalin.api.appversion

import android.net.Uri
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.util.Locale

// A positive integer without leading zeros.
private val versionCodePattern = Regex("^[1-9]\\d*\$")

// Anything not shaped like a version code yields null, meaning no threshold.
internal fun toVersionCode(value: String): Long? = value.takeIf { versionCodePattern.matches(it) }?.toLongOrNull()

// Only a shape check: an http(s) scheme and a non-empty host.
internal fun isStoreUrl(value: String): Boolean {
  val uri = Uri.parse(value)
  val scheme = uri.scheme?.lowercase(Locale.ROOT)
  return scheme in setOf("http", "https") && !uri.host.isNullOrEmpty()
}

internal fun string(
  meta: JsonObject?,
  key: String,
): String? = (meta?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
