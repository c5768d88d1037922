/*
 * Reads the Android update card from a remote JSON config. Returns null when the section is
 * missing or disabled, and throws when a field is malformed. Every field is checked before enabled
 * is read, so bad data throws even when the card is off.
 */
package com.torririx.app.data

import java.net.URI

import org.json.JSONObject

data class AppUpdateCard(val title: String, val message: String, val url: String) {
    companion object {
        fun read(config: JSONObject, play: Boolean = false): AppUpdateCard? {
            val android = config.optJSONObject("appUpdates")?.optJSONObject("android") ?: return null
            // enabled must be a real JSON boolean; a string such as "true" fails here.
            require(android.get("enabled") is Boolean)
            val title = android.getString("title")
            val message = android.getString("message")
            // The title must be 1 to 80 characters, while the message may be empty but stays
            // within 320.
            require(title.isNotBlank() && title.length <= 80 && message.length <= 320)
            val webUrl = validUrl(android.getString("url"))
            val playUrl = validUrl(android.optString("playUrl", "https://play.google.com/store/apps/details?id=com.torririx.app"), true)
            return if (android.getBoolean("enabled")) AppUpdateCard(title, message, if (play) playUrl else webUrl) else null
        }

        // Accepts only https URLs with a host and no user info; store links must point at play.google.com.
        private fun validUrl(value: String, play: Boolean = false): String {
            val url = URI(value)
            require(value.length <= 2048 && url.scheme == "https" && url.host != null && url.userInfo == null)
            if (play) require(url.host == "play.google.com")
            return value
        }
    }
}
