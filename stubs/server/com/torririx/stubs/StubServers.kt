// Stands in for every https host the app calls (cloud-api, account-service, config-service,
// reports, updates and the five AI providers): one in-process HTTPS server on 127.0.0.1:443 that
// picks the service by the Host header. Names resolve here through stubs/hosts
// (-Djdk.net.hosts.file) and the certificate is trusted through stubs/certs/truststore.p12.
package com.torririx.stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object StubServers {
    /** The account that opening a device sign-in verifyUrl approves, unless the URL names another. */
    const val BROWSER_EMAIL = "standin@torririx.example"

    /** The one API key each provider accepts, by the app's provider id. */
    val PROVIDER_KEYS: Map<String, String> get() = AiProviders.KEYS

    private var server: HttpsServer? = null
    private var runningElsewhere = false
    @Volatile private var state = State()

    private class State {
        val cloud = CloudApi()
        val config = ConfigService()
        val minor = MinorServices()
        val providers = AiProviders { config.body }
        val byHost: Map<String, StubService> = mapOf(
            "cloud-api.example" to cloud,
            "config-service.example" to config,
            "account-service.example" to minor,
            "reports.example" to minor,
            "updates.example" to minor,
        ) + AiProviders.HOSTS.keys.associateWith { providers }
    }

    /** Starts the server once per JVM; a port 443 that is already bound counts as running. */
    @Synchronized fun start() {
        if (server != null || runningElsewhere) return
        val created = try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 64)
        } catch (_: BindException) {
            runningElsewhere = true
            return
        }
        created.httpsConfigurator = HttpsConfigurator(sslContext())
        created.executor = Executors.newCachedThreadPool { Thread(it, "stub-https").apply { isDaemon = true } }
        created.createContext("/") { serve(it) }
        created.start()
        server = created
    }

    /** Forgets every account, session, code, prompt, report and event, and restores default bodies. */
    fun reset() { state = State() }

    /** The body config-service serves at /api/providers/config. */
    var providerConfig: String
        get() = state.config.body
        set(value) { state.config.body = value }

    /** The body updates.example serves at /version.json. */
    var updateManifest: String
        get() = state.minor.updateManifest
        set(value) { state.minor.updateManifest = value }

    /** Bodies POSTed to reports.example/api/diag, oldest first. */
    fun diagUploads(): List<JSONObject> = state.minor.locked { diag.toList() }
    /** Bodies POSTed to reports.example/api/report, oldest first. */
    fun reports(): List<JSONObject> = state.minor.locked { reports.toList() }
    /** Accepted measurement events (one per measurementId and eventId), each with its measurementId. */
    fun measurementEvents(): List<JSONObject> = state.cloud.locked { events.toList() }
    /** true while [measurementId] is opted in, false once revoked, null when never registered. */
    fun measurementConsent(measurementId: String): Boolean? = state.cloud.locked { consentOf(measurementId) }
    /** Expires every outstanding device sign-in code; polls then get 410 expired_token. */
    fun expireDeviceCodes() = state.cloud.locked { expireCodes() }
    /** Sets how many of its 1,000 free rewrites the account [email] has used. */
    fun setAccountFreeUsed(email: String, used: Int) = state.cloud.locked { account(email).freeUsed = used }
    /** Sets how many of its 50 guest rewrites the device [deviceId] has used. */
    fun setGuestFreeUsed(deviceId: String, used: Int) = state.cloud.locked { guestUsed[deviceId] = used }

    private fun <S : StubService, T> S.locked(block: S.() -> T): T = synchronized(this) { block() }

    private fun sslContext(): SSLContext {
        val path = System.getProperty("torririx.stubs.keystore", "stubs/certs/server.p12")
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(path).inputStream().use { load(it, password) } }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        return SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
    }

    private fun serve(exchange: HttpExchange) {
        try {
            val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
            val uri = exchange.requestURI
            val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val call = StubCall(host, exchange.requestMethod, uri.path, query, exchange.requestHeaders,
                exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val service = state.byHost[host]
            val reply = try {
                service?.let { synchronized(it) { it.handle(call) } } ?: errorJson(404, "not_found")
            } catch (e: Exception) {
                json(JSONObject().put("error", "stub_failure").put("message", e.toString()), 500)
            }
            val bytes = reply.body.toByteArray()
            exchange.responseHeaders.set("Content-Type", reply.contentType)
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }
}

internal interface StubService {
    /** The reply for [call], or null for a path this service does not have (answered 404). */
    fun handle(call: StubCall): StubReply?
}

internal class StubCall(
    val host: String,
    val method: String,
    val path: String,
    val query: Map<String, String>,
    private val headers: Headers,
    val rawBody: String,
) {
    val route = "$method $path"
    /** The JSON body, or an empty object when there is none or it is not JSON. */
    val body: JSONObject by lazy { runCatching { JSONObject(rawBody) }.getOrDefault(JSONObject()) }
    val bearer: String? get() = header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
    fun header(name: String): String? = headers.getFirst(name)
}

internal class StubReply(
    val status: Int,
    val body: String,
    val contentType: String = "application/json; charset=utf-8",
    val headers: Map<String, String> = emptyMap(),
)

internal fun json(body: JSONObject, status: Int = 200, headers: Map<String, String> = emptyMap()) =
    StubReply(status, body.toString(), headers = headers)

internal fun jsonOf(vararg fields: Pair<String, Any?>): JSONObject =
    JSONObject().apply { for ((name, value) in fields) put(name, value) }

internal fun errorJson(status: Int, code: String) = json(jsonOf("error" to code), status)

internal fun html(status: Int, title: String, text: String) = StubReply(status,
    "<!doctype html><html><head><meta charset=\"utf-8\"><title>$title</title></head>" +
        "<body><h1>$title</h1><p>$text</p></body></html>", "text/html; charset=utf-8")
