/*
 * The AI providers an action can use: the built-in TorriRix AI, and the five providers that
 * ProviderConfiguration describes under the same ids. Base URL and model list come from that
 * configuration, so they follow each refresh.
 */
package com.torririx.app.data

import com.torririx.app.ai.ProviderConfiguration

enum class ProviderKind(val id: String, val displayName: String, val apiKeyUrl: String) {
    TORRIRIX("torririx", "TorriRix AI", ""),
    GEMINI("gemini", "Gemini", "https://aistudio.google.com/app/apikey"),
    GROQ("groq", "Groq", "https://console.groq.com/keys"),
    GROK("grok", "Grok", "https://console.x.ai"),
    OPENAI("openai", "OpenAI", "https://platform.openai.com/api-keys"),
    OPENAI_COMPATIBLE("openai_compatible", "OpenAI-compatible", "");

    private val config get() = ProviderConfiguration.current().getJSONObject("providers").optJSONObject(id)

    val defaultBaseUrl: String get() = config?.optString("baseUrl").orEmpty()

    val models: List<String>
        get() = config?.optJSONArray("models")?.let { list -> List(list.length()) { list.getString(it) } }.orEmpty()

    companion object {
        /** An unknown id reads as the built-in provider. */
        fun from(id: String): ProviderKind = entries.firstOrNull { it.id == id } ?: TORRIRIX
    }
}
