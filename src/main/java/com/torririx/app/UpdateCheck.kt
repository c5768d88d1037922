/*
 * Runs on the IO dispatcher: reads the installed versionCode, fetches the manifest with a shared
 * client, and compares its android entry, e.g. remote 42 against installed 41 gives an Update.
 */
package com.torririx.app

import android.content.Context
import android.os.Build

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/** Checks the published version file for a newer Android release. Offline, an HTTP error, or unparsable
 * JSON all collapse to null, so a result is only returned when a newer version definitely exists. */
object UpdateCheck {
    /** A newer version that can be installed. */
    data class Update(val versionName: String, val url: String)

    /**
     * Shared client; the 8-second call timeout bounds the whole request, and a timeout surfaces as
     * an exception caught below.
     */
    private val client = OkHttpClient.Builder().callTimeout(8, TimeUnit.SECONDS).build()

    suspend fun check(context: Context): Update? = withContext(Dispatchers.IO) {
        try {
            val installed = context.packageManager.getPackageInfo(context.packageName, 0)
                .let { if (Build.VERSION.SDK_INT >= 28) it.longVersionCode else @Suppress("DEPRECATION") it.versionCode.toLong() }
            client.newCall(Request.Builder().url("https://updates.example/version.json").get().build()).execute().use { res ->
                if (!res.isSuccessful) return@withContext null
                val obj = JSONObject(res.body.string()).optJSONObject("android") ?: return@withContext null
                // A missing versionCode defaults to 0, so it cannot beat any installed code of 1
                // or more.
                val remote = obj.optLong("versionCode", 0)
                val version = obj.optString("version")
                val link = obj.optString("url", "https://updates.example/api/dl?os=android")
                if (remote > installed && version.isNotBlank()) Update(version, link) else null
            }
        } catch (e: Exception) {
            null
        }
    }
}
