/*
 * Tests the rules behind provider calls directly under Robolectric, with Store initialised on a
 * plain Application rather than the app's own class. The tests cover how Gemini error bodies
 * become retry or failure outcomes, and how recipes pick a variant by model, fill {{placeholders}}
 * and pull out the reply text. They also cover how the configuration and its update card are
 * validated and how a key is picked out of pasted text. The last test checks how a key check joins
 * its URL and reads a rejection served by a local HTTP server.
 */
package com.torririx.app.ai

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.torririx.app.data.AppUpdateCard
import com.torririx.app.data.ProviderKind
import com.torririx.app.data.Store
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProviderRulesTest {
    /**
     * This runs before each test, so Store is ready for any code under test that reads it.
     */
    @Before fun init() = Store.init(ApplicationProvider.getApplicationContext())

    @Test fun geminiClassifyRetriesTransientAndShortWaitsAndNamesTheQuota() {
        // A 429 with status UNAVAILABLE counts as transient: the outcome is a retry with no stated
        // delay (0 ms).
        assertEquals(GeminiOutcome.Retry(0), GeminiErrors.classify(429, """{"error":{"status":"UNAVAILABLE"}}"""))
        val retry = """{"error":{"details":[{"@type":"type.googleapis.com/google.rpc.RetryInfo","retryDelay":"3s"}]}}"""
        // A RetryInfo delay of "3s" becomes 3000 ms and is retried.
        assertEquals(GeminiOutcome.Retry(3000), GeminiErrors.classify(429, retry))
        val daily = """{"error":{"message":"Quota exceeded","details":[{"@type":"QuotaFailure","violations":[{"quotaId":"GenerateRequestsPerDayPerProject"}]}]}}"""
        // A per-day quota id gives a failure saying today's quota is spent, not a retry.
        assertTrue((GeminiErrors.classify(429, daily) as GeminiOutcome.Fail).message.contains("for today"))
        val tokens = """{"error":{"details":[{"@type":"QuotaFailure","violations":[{"quotaId":"InputTokensPerMinute"}]}]}}"""
        assertTrue((GeminiErrors.classify(429, tokens) as GeminiOutcome.Fail).message.contains("token limit"))
        val slow = """{"error":{"details":[{"@type":"RetryInfo","retryDelay":"20s"}]}}"""
        // A 20 s delay becomes a failure that quotes the wait, while 3 s above was retried, so the
        // cutoff lies between them.
        assertTrue((GeminiErrors.classify(429, slow) as GeminiOutcome.Fail).message.contains("Wait ~20s"))
        // A body that is not JSON still gives the key-rejection message for 403.
        assertTrue((GeminiErrors.classify(403, "<html>") as GeminiOutcome.Fail).message.contains("rejected this API key"))
        // Other 4xx errors put the provider's own message in parentheses.
        assertEquals(GeminiOutcome.Fail("Gemini couldn't process this request (Bad field). Updating TorriRix usually fixes provider changes."),
            GeminiErrors.classify(400, """{"error":{"message":"Bad field"}}"""))
    }

    @Test fun geminiEmptyMessageReadsBlockBeforeFinish() {
        // A block reason wins over a finish reason in the same reply.
        assertEquals("Gemini blocked this text with its safety filter. Try rewording it.",
            GeminiErrors.emptyMessage("""{"promptFeedback":{"blockReason":"SAFETY"},"candidates":[{"finishReason":"MAX_TOKENS"}]}"""))
        assertEquals("Gemini declined to rewrite this text (OTHER).", GeminiErrors.emptyMessage("""{"promptFeedback":{"blockReason":"OTHER"}}"""))
        // MAX_TOKENS alone gives a cut-off message. STOP gives null, meaning there is no special
        // message to show.
        assertTrue(GeminiErrors.emptyMessage("""{"candidates":[{"finishReason":"MAX_TOKENS"}]}""")!!.contains("cut off"))
        assertNull(GeminiErrors.emptyMessage("""{"candidates":[{"finishReason":"STOP"}]}"""))
    }

    @Test fun recipeVariantRenderAndExtract() {
        val openai = ProviderConfiguration.current().getJSONObject("providers").getJSONObject("openai")
        // The variant is chosen by model name in the current openai entry. gpt-5-mini and x-pro
        // both get the /responses path, o3-mini gets a body with messages, and gpt-4o carries
        // temperature 0.3.
        assertEquals("/responses", ProviderRecipe.variant(openai, "gpt-5-mini").getJSONObject("request").getString("path"))
        assertEquals("/responses", ProviderRecipe.variant(openai, "x-pro").getJSONObject("request").getString("path"))
        assertTrue(ProviderRecipe.variant(openai, "o3-mini").getJSONObject("request").getJSONObject("body").has("messages"))
        assertEquals(0.3, ProviderRecipe.variant(openai, "gpt-4o").getJSONObject("request").getJSONObject("body").getDouble("temperature"), 0.0)
        // With no variants there is nothing to pick, and this surfaces as a RewriteException.
        assertThrows(RewriteException::class.java) { ProviderRecipe.variant(JSONObject().put("variants", JSONArray()), "m") }

        // render walks nested objects and arrays and fills placeholders inside strings. It leaves
        // non-strings such as 2 as they are.
        val rendered = ProviderRecipe.render(JSONObject("""{"a":["{{model}}: {{text}}", 2]}"""), mapOf("model" to "m", "text" to "t")) as JSONObject
        assertEquals("""{"a":["m: t",2]}""", rendered.toString())
        // A placeholder with no value throws instead of rendering as empty text.
        assertThrows(RewriteException::class.java) { ProviderRecipe.render("{{secret}}", emptyMap()) }

        val gemini = ProviderConfiguration.current().getJSONObject("providers").getJSONObject("gemini")
        val reply = JSONObject("""{"candidates":[{"content":{"parts":[{"text":"thinking","thought":true},{"text":"Hello "},{"text":"there"}]}}]}""")
        // Parts marked thought are skipped, and the rest are joined with no separator: "Hello " +
        // "there".
        assertEquals("Hello there", ProviderRecipe.extract(reply, ProviderRecipe.variant(gemini, "gemini-3.5-flash").getJSONObject("response")))
        val grok = ProviderConfiguration.current().getJSONObject("providers").getJSONObject("grok")
        val output = JSONObject("""{"output":[{"type":"reasoning","content":[{"type":"summary","text":"no"}]},{"content":[{"type":"output_text","text":"Yes."}]}]}""")
        // The reasoning item's summary is skipped, and only output_text content is returned.
        assertEquals("Yes.", ProviderRecipe.extract(output, ProviderRecipe.variant(grok, "grok-4.3").getJSONObject("response")))
    }

    @Test fun configurationValidationCheckoutFlagAndUpdateCard() {
        // good is a copy of the current configuration. Each broken case below copies it again, so
        // one change never carries over into the next case.
        val good = JSONObject(ProviderConfiguration.current().toString())
        assertEquals(good, ProviderConfiguration.validated(good))
        fun broken(change: JSONObject.() -> Unit) = JSONObject(good.toString()).apply(change)
        // Each case changes one thing: an unknown schemaVersion, a missing provider, a changed
        // groq or openai_compatible baseUrl, a key-check path starting with "//" (which a URL
        // reads as a host), a header value with CR/LF, or a checkout flag given as a string.
        for (bad in listOf(
            broken { put("schemaVersion", 2) },
            broken { getJSONObject("providers").remove("grok") },
            broken { getJSONObject("providers").getJSONObject("groq").put("baseUrl", "https://notgroq.com/v1") },
            broken { getJSONObject("providers").getJSONObject("openai_compatible").put("baseUrl", "https://x.ai") },
            broken { getJSONObject("providers").getJSONObject("openai").getJSONObject("keyCheck").put("path", "//evil/models") },
            broken { getJSONObject("providers").getJSONObject("gemini").getJSONObject("headers").put("x", "a\r\nb") },
            broken { put("features", JSONObject().put("androidHostedCheckoutEnabled", "false")) },
        )) assertThrows(Exception::class.java) { ProviderConfiguration.validated(bad) }

        // A missing flag means checkout is on, and the direct flag wins over a false hosted flag.
        // allowed = false turns checkout off even for an empty object.
        assertTrue(ProviderConfiguration.checkoutEnabled(JSONObject().put("features", JSONObject())))
        assertEquals(false, ProviderConfiguration.checkoutEnabled(JSONObject("""{"features":{"androidHostedCheckoutEnabled":false}}""")))
        assertEquals(true, ProviderConfiguration.checkoutEnabled(JSONObject("""{"features":{"androidDirectCheckoutEnabled":true,"androidHostedCheckoutEnabled":false}}""")))
        assertEquals(false, ProviderConfiguration.checkoutEnabled(JSONObject(), allowed = false))

        fun card(android: String) = JSONObject("""{"appUpdates":{"android":$android}}""")
        val on = """{"enabled":true,"title":"New","message":"m","url":"https://updates.example/dl"}"""
        // An enabled card gives its title, message and url. play = true swaps the url for the
        // store listing.
        assertEquals(AppUpdateCard("New", "m", "https://updates.example/dl"), AppUpdateCard.read(card(on)))
        assertEquals("https://play.google.com/store/apps/details?id=com.torririx.app", AppUpdateCard.read(card(on), play = true)!!.url)
        // A disabled card reads as null.
        assertNull(AppUpdateCard.read(card(on.replace("true", "false"))))
        // The first replace finds no "false" in the card, so the only change is enabled becoming
        // the string "true". That wrong type throws.
        assertThrows(IllegalArgumentException::class.java) { AppUpdateCard.read(card(on.replace("false", "x").replace("true", "\"true\""))) }
        // A disabled card is still checked, so an http url throws.
        assertThrows(IllegalArgumentException::class.java) { AppUpdateCard.read(card(on.replace("true", "false").replace("https://updates", "http://updates"))) }
    }

    @Test fun sanitizeKeyFindsTheKeyInPastedText() {
        // The key is gsk_ plus 52 characters, 56 in all.
        val key = "gsk_" + "A1b2C3d4E5f6G7h8J9k0L1m2N3p4Q5r6".repeat(2).take(52)
        assertEquals(key, RewriteClient.sanitizeKey("Your new key: $key (copy it now)"))
        assertEquals("custom-token-0123456789abcdef0123", RewriteClient.sanitizeKey("  \"custom-token-0123456789abcdef0123\"\n"))
        // A key broken by a newline and a space is joined back: the first 28 characters, then the
        // other 28.
        assertEquals(key, RewriteClient.sanitizeKey(key.take(28) + "\n " + key.drop(28)))
        assertEquals("custom-token-0123456789abcdef0123", RewriteClient.sanitizeKey("token: custom-token-0123456789abcdef0123 ok"))
        // Input that is only whitespace gives the empty string.
        assertEquals("", RewriteClient.sanitizeKey(" \n\t "))
    }

    @Test fun validateKeyReadsTheRejectionAndJoinsTheBaseUrl() = runBlocking {
        val paths = mutableListOf<String>()
        // Port 0 lets the OS choose a free port, which is read back below from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            paths += exchange.requestURI.path
            // Every path answers 401 with a message that holds a newline and spaces. The assertion
            // below expects these to come back as a single space.
            val body = """{"error":{"message":"Invalid\n   API key"}}""".toByteArray()
            exchange.sendResponseHeaders(401, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // The base ends in "/", and the single recorded path "/v1/models" shows that the join
            // sends no doubled slash.
            val base = "http://127.0.0.1:${server.address.port}/v1/"
            val error = RewriteClient.validateKey(ProviderKind.OPENAI_COMPATIBLE, "custom-token-0123456789abcdef0123", base)
            assertEquals("OpenAI-compatible: Invalid API key", error)
            assertEquals(listOf("/v1/models"), paths)
            // A key of only spaces gets the enter-a-key message, with no base URL passed.
            assertEquals("Enter a key first.", RewriteClient.validateKey(ProviderKind.GROQ, "  "))
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running.
            server.stop(0)
        }
    }
}
