// Stands in for the AI providers the app calls with the user's own key: Gemini
// (generativelanguage.googleapis.com/v1beta), Groq (api.groq.com/openai/v1), Grok (api.x.ai/v1),
// OpenAI (api.openai.com/v1) and an OpenAI-compatible endpoint (compatible.example/v1). Each
// answers the key check GET {base}/models and its rewrite calls in the shape the app's response
// selectors read, with standInRewrite of the user's text; Groq adds its rate-limit headers.
package com.torririx.stubs

import org.json.JSONArray
import org.json.JSONObject

internal class AiProviders(private val config: () -> String) : StubService {
    companion object {
        /** Host -> (the app's provider id, base path). */
        val HOSTS = mapOf(
            "generativelanguage.googleapis.com" to ("gemini" to "/v1beta"),
            "api.groq.com" to ("groq" to "/openai/v1"),
            "api.x.ai" to ("grok" to "/v1"),
            "api.openai.com" to ("openai" to "/v1"),
            "compatible.example" to ("openai_compatible" to "/v1"),
        )
        /** One accepted key per provider id, shaped like the real ones so the app's key sanitiser keeps it. */
        val KEYS = mapOf(
            "gemini" to "AIza" + "StandInGeminiKey".padEnd(35, '0'),
            "groq" to "gsk_" + "StandInGroqKey".padEnd(52, '0'),
            "grok" to "xai-" + "StandInGrokKey".padEnd(80, '0'),
            "openai" to "sk-proj-" + "StandInOpenAiKey".padEnd(48, '0'),
            "openai_compatible" to "compat-" + "StandInKey".padEnd(32, '0'),
        )
        private const val GROQ_DAILY_REQUESTS = 14400
    }

    /**
     * groqUsed only grows for as long as this object lives, so the remaining count never refills,
     * unlike Groq's daily limit.
     */
    private var groqUsed = 0
    private var served = 0

    override fun handle(call: StubCall): StubReply? {
        val (id, base) = HOSTS[call.host] ?: return null
        val path = call.path.takeIf { it.startsWith("$base/") }?.removePrefix(base) ?: return null
        val gemini = id == "gemini"
        val keyCheck = call.method == "GET" && path == "/models"
        val generate = call.method == "POST" && (
            if (gemini) path.startsWith("/models/") && path.endsWith(":generateContent")
            else path == "/chat/completions" || path == "/responses")
        if (!keyCheck && !generate) return null

        val key = (if (gemini) call.header("x-goog-api-key") ?: call.query["key"] else call.bearer).orEmpty()
        // Each provider accepts only its one key from KEYS here, unlike the real services, which
        // accept any valid key. For a bad Gemini key this stub answers 401 UNAUTHENTICATED,
        // whereas the Gemini API answers 400 INVALID_ARGUMENT.
        if (key != KEYS[id]) return failure(gemini, 401, if (gemini) "API key not valid. Please pass a valid API key." else "Incorrect API key provided.")
        val known = knownModels(id)
        if (keyCheck) return ok(id, modelList(gemini, known ?: listOf("standin-model")))

        val model = if (gemini) path.removePrefix("/models/").removeSuffix(":generateContent") else call.body.optString("model")
        // When the config lists no models, this stub accepts any model name, whereas the real
        // providers reject unknown ones.
        if (known != null && model !in known) {
            return failure(gemini, 404, if (gemini) "models/$model is not found for API version v1beta." else "The model `$model` does not exist or you do not have access to it.")
        }
        // The reply is standInRewrite of the user's text, so the instructions and the model name
        // do not shape it as they would with a real model.
        val text = standInRewrite(userText(call.body, gemini, path == "/responses"))
        served++
        return ok(id, when {
            gemini -> jsonOf(
                "candidates" to JSONArray().put(jsonOf(
                    "content" to jsonOf("role" to "model", "parts" to JSONArray().put(jsonOf("text" to text))),
                    "finishReason" to "STOP",
                )),
                "modelVersion" to model,
            )
            path == "/responses" -> jsonOf(
                "id" to "resp_standin_$served", "object" to "response", "model" to model, "status" to "completed",
                "output" to JSONArray().put(jsonOf(
                    "type" to "message", "role" to "assistant",
                    "content" to JSONArray().put(jsonOf("type" to "output_text", "text" to text)),
                )),
            )
            else -> jsonOf(
                "id" to "chatcmpl-standin-$served", "object" to "chat.completion", "model" to model,
                "choices" to JSONArray().put(jsonOf(
                    "index" to 0,
                    "message" to jsonOf("role" to "assistant", "content" to text),
                    "finish_reason" to "stop",
                )),
            )
        })
    }

    /** The served config's models and fallbackModels for [id]; null (any model) when it lists none. */
    private fun knownModels(id: String): List<String>? = runCatching {
        val provider = JSONObject(config()).getJSONObject("providers").getJSONObject(id)
        listOf("models", "fallbackModels").flatMap { list ->
            provider.getJSONArray(list).let { models -> List(models.length()) { models.getString(it) } }
        }.distinct()
    }.getOrNull()?.takeIf { it.isNotEmpty() }

    private fun modelList(gemini: Boolean, models: List<String>): JSONObject {
        val list = JSONArray()
        for (model in models) {
            list.put(if (gemini) jsonOf("name" to "models/$model", "supportedGenerationMethods" to JSONArray().put("generateContent"))
                else jsonOf("id" to model, "object" to "model", "owned_by" to "standin"))
        }
        return if (gemini) jsonOf("models" to list) else jsonOf("object" to "list", "data" to list)
    }

    /** The user's text: the last user message, or for Gemini the user parts (after the instruction
     *  when the request has no system_instruction and so sends "instruction\n\ntext"). */
    private fun userText(body: JSONObject, gemini: Boolean, responses: Boolean): String {
        if (gemini) {
            val contents = body.optJSONArray("contents") ?: JSONArray()
            val parts = contents.optJSONObject(contents.length() - 1)?.optJSONArray("parts") ?: JSONArray()
            val text = (0 until parts.length()).joinToString("") { parts.optJSONObject(it)?.optString("text").orEmpty() }
            return if (body.has("system_instruction")) text else text.substringAfterLast("\n\n")
        }
        val messages = body.optJSONArray(if (responses) "input" else "messages") ?: JSONArray()
        return (0 until messages.length()).mapNotNull { messages.optJSONObject(it) }
            .lastOrNull { it.optString("role") == "user" }?.optString("content").orEmpty()
    }

    private fun ok(id: String, body: JSONObject): StubReply {
        if (id != "groq") return json(body)
        groqUsed++
        return json(body, headers = mapOf(
            "x-ratelimit-limit-requests" to "$GROQ_DAILY_REQUESTS",
            "x-ratelimit-remaining-requests" to "${(GROQ_DAILY_REQUESTS - groqUsed).coerceAtLeast(0)}",
            "x-ratelimit-limit-tokens" to "6000",
        ))
    }

    private fun failure(gemini: Boolean, status: Int, message: String): StubReply = json(jsonOf("error" to
        if (gemini) jsonOf("code" to status, "message" to message, "status" to if (status == 401) "UNAUTHENTICATED" else "NOT_FOUND")
        else jsonOf("message" to message, "type" to "invalid_request_error")), status)
}
