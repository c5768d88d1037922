/*
 * Shared test helpers, plus Robolectric tests that call CloudAccount, ProviderConfiguration,
 * UpdateCheck, AppMeasurement, RewriteClient and RewriteAccessibilityService directly, most inside
 * runBlocking, then check Store and StubServers. eventually retries a check while running the main
 * looper. api, with its wrappers otherDevice and putVault, acts as a second client of the cloud
 * API. type feeds a focused field's text change to a new service instance. AppJobsTest also uses
 * eventually, otherDevice, putVault and type. The setup rule and the @After rule reset the servers
 * around each test, and the @After rule's refresh returns the persisted provider config to the one
 * the servers start from.
 */
package com.torririx.app

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.test.core.app.ApplicationProvider
import com.torririx.app.ai.ProviderConfiguration
import com.torririx.app.ai.RewriteClient
import com.torririx.app.ai.RewriteException
import com.torririx.app.data.Action
import com.torririx.app.data.AppMeasurement
import com.torririx.app.data.AppUpdateCard
import com.torririx.app.data.CloudAccount
import com.torririx.app.data.Diag
import com.torririx.app.data.ProviderKind
import com.torririx.app.data.Store
import com.torririx.app.data.signInViaBrowser
import com.torririx.stubs.StubServers
import com.torririx.stubs.standInRewrite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityRecord
import org.robolectric.shadows.ShadowAccessibilityService

/** Robolectric has no input focus: this answers AccessibilityService.findFocus with [focused]. */
@Implements(AccessibilityService::class)
class FocusedFieldShadow : ShadowAccessibilityService() {
    /**
     * Only input focus is answered; any other focus kind gets null. focused is static, so it keeps
     * the last field type() set until the next call replaces it.
     */
    @Implementation fun findFocus(focus: Int): AccessibilityNodeInfo? = focused.takeIf { focus == AccessibilityNodeInfo.FOCUS_INPUT }
    companion object { @JvmStatic var focused: AccessibilityNodeInfo? = null }
}

/** Retries [check] for up to 10 s, running the main looper in between (Dispatchers.Main work). */
internal fun eventually(check: () -> Unit) {
    // Runs check at least once. Failures before the 10-second deadline are swallowed and retried
    // every 50 ms. The first failure after the deadline is rethrown, so the reported error is the
    // latest one.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Idling the main looper first lets any Dispatchers.Main work posted since the last try
        // run before check reads its result.
        shadowOf(Looper.getMainLooper()).idle()
        try { return check() } catch (e: Throwable) { if (System.currentTimeMillis() > end) throw e }
        Thread.sleep(50)
    }
}

/** Another client of the cloud API (another device, or the user's browser). */
internal fun api(method: String, path: String, token: String? = null, body: JSONObject? = null): Pair<Int, String> =
    OkHttpClient().newCall(Request.Builder().url(if (path.startsWith("https:")) path else CloudAccount.API_BASE + path)
        .apply { token?.let { header("Authorization", "Bearer $it") } }
        .method(method, body?.toString()?.toRequestBody("application/json".toMediaType())).build())
        .execute().use { it.code to it.body.string() }

/**
 * Posts a bearer credential built from the email to the session exchange endpoint and returns its
 * token field. This gives a second session for the same account, as another device would hold.
 */
internal fun otherDevice(email: String) =
    JSONObject(api("POST", "/api/session/exchange", "google-standin:$email", JSONObject()).second).getString("token")

/**
 * PUTs the names as the vault's whole action list on top of baseRev and asserts HTTP 200, so
 * baseRev must be the vault's current rev. For example, after a sign-in push at rev 1,
 * putVault(token, 1, "formal") leaves the vault at rev 2.
 */
internal fun putVault(token: String, baseRev: Int, vararg names: String) = assertEquals(200, api("PUT", "/api/prompts", token,
    JSONObject().put("baseRev", baseRev).put("actions", JSONArray(names.map {
        // Each name gives an action with id "id-" plus the name, trigger zz, the prompt "Make it
        // <name>." and the torririx provider, which is the Action a later pull is expected to
        // store.
        JSONObject().put("id", "id-$it").put("name", it).put("trigger", "zz").put("prompt", "Make it $it.").put("providerId", "torririx")
    }))).first)

/** An editable field holding [typed] and focused, whose text change reaches a started service. */
internal fun type(typed: String, password: Boolean = false): AccessibilityNodeInfo {
    // Resets the guest token and trial count and clears Diag, so each rewrite starts a fresh trial
    // and Diag.recentLines().first() is this rewrite's line.
    Store.setGuestToken(""); Store.setGuestFreeUsed(0); Diag.clear()
    val field = AccessibilityNodeInfo.obtain().apply { isEditable = true; isPassword = password; text = typed }
    // The service finds the field through findFocus, which FocusedFieldShadow answers with this
    // node. Tests that call type need that shadow in their @Config.
    FocusedFieldShadow.focused = field
    val event = AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED)
    // The event's source node is set through its Robolectric record shadow, so the service can
    // reach the field from the event.
    Shadow.extract<ShadowAccessibilityRecord>(event).setSourceNode(field)
    // Builds a new service instance, runs its creation, and hands it the event directly.
    Robolectric.setupService(RewriteAccessibilityService::class.java).onAccessibilityEvent(event)
    return field
}

@RunWith(RobolectricTestRunner::class)
class CloudJobsTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Runs before every test, in the order written.
     */
    @get:Rule val setup = before {
        // Measurement off: no event of an earlier opt-in (with a receipt the reset stub forgets) in flight.
        runBlocking { AppMeasurement.setEnabled(false) }
        // A queued revocation would refuse this test's opt-in, as
        // optInIsRefusedWhileAnEarlierRevocationIsUnsent shows.
        dropRevocations()
        StubServers.start()
        CloudAccount.signOut()
        StubServers.reset()
        // Captured after reset, so config() builds on the provider config the servers start from.
        defaultConfig = StubServers.providerConfig
        Store.saveActions(listOf(Action.starter()))
    }
    private lateinit var defaultConfig: String
    /** Later tests start from the stub's provider config again (refresh persists what it fetched). */
    @After fun restoreConfig() = runBlocking { StubServers.reset(); ProviderConfiguration.refresh(); Unit }

    /**
     * Sample input; the rewrite tests expect the field to receive standInRewrite of it.
     */
    private val text = "hey plz snd me teh rpt b4 lunch"

    private fun vault(token: String) = JSONObject(api("GET", "/api/prompts", token).second)
    /**
     * Names are listed in vault order, so list comparisons also check the order.
     */
    private fun names(vault: JSONObject) = vault.getJSONArray("actions").let { a -> List(a.length()) { a.getJSONObject(it).getString("name") } }

    /** Signs in through the app and waits for the sign-in's own sync (it pushes the local actions as rev 1). */
    private suspend fun signIn(email: String): String {
        // signInEmail returns null on success and a message otherwise; the progress callback is
        // ignored.
        assertNull(CloudAccount.signInEmail(email, "secret") {})
        // The sign-in's own sync pushes the local list, which takes the vault to rev 1.
        eventually { assertEquals(1, Store.promptsRev()) }
        return Store.appToken()
    }

    // Job 10: cloud account sync

    @Test fun pushedPromptsReachTheVaultAndANewerVaultFromAnotherDeviceIsPulled() = runBlocking {
        signIn("vault@example.com")
        val other = otherDevice("vault@example.com")
        Store.saveActions(listOf(Action.starter(), Action(name = "Shorten", trigger = "sh", prompt = "Make it shorter.")))
        // Pushes on top of rev 1, so the vault and the local rev both become 2.
        CloudAccount.pushPrompts()
        assertEquals(listOf("Fix grammar", "Shorten"), names(vault(other)))
        assertEquals(2, Store.promptsRev())

        // The other device writes on top of rev 2, taking the vault to 3. pullPrompts must report
        // a change and replace the whole local list, so the starter action and Shorten are gone
        // and the local rev becomes 3.
        putVault(other, 2, "formal")
        assertTrue(CloudAccount.pullPrompts())
        assertEquals(listOf(Action("id-formal", "formal", "zz", "Make it formal.", "torririx")), Store.actions)
        assertEquals(3, Store.promptsRev())
    }

    /**
     * Traced: sign-in pushes rev 1, and the other device takes the vault to 2. This device's push
     * from rev 1 then conflicts, so it pulls rev 2, pushes its own list again and lands on 3. The
     * local list wins: formal from the other device is dropped, and the vault matches what this
     * device saved.
     */
    @Test fun aStalePushGetsAConflictThenPullsAndPushesTheLocalListAgain() = runBlocking {
        signIn("conflict@example.com")
        val other = otherDevice("conflict@example.com")
        putVault(other, 1, "formal") // the vault is now at rev 2, this device still at rev 1
        val mine = Store.actions + Action(name = "Shorten", trigger = "sh", prompt = "Make it shorter.")
        Store.saveActions(mine)
        CloudAccount.pushPrompts()
        val vault = vault(other)
        assertEquals(3, vault.getInt("rev"))
        assertEquals(listOf("Fix grammar", "Shorten"), names(vault))
        assertEquals(mine, Store.actions)
        assertEquals(3, Store.promptsRev())
    }

    @Test fun refreshStoresTheEntitlementAndARevokedSessionSignsOut() = runBlocking {
        val token = signIn("plan@example.com")
        StubServers.setAccountFreeUsed("plan@example.com", 7)
        // These local values disagree with the account on purpose, so the refresh must overwrite
        // each of them.
        Store.setCloudPlan("pro"); Store.setCloudLicenseActive(true); Store.setCloudEmail("old@example.com")
        CloudAccount.refresh()
        assertEquals("plan@example.com", Store.cloudEmail())
        assertEquals("free", Store.cloudPlan())
        assertFalse(Store.cloudLicenseActive())
        // 7 used is the server-side count set above; 1000 is the limit the refresh stores.
        assertEquals(7, Store.cloudFreeUsed()); assertEquals(1000, Store.cloudFreeLimit())

        // Revokes the session from outside the app, so the next refresh must sign the device out.
        assertEquals(200, api("DELETE", "/api/session", token).first)
        CloudAccount.refresh()
        assertFalse(Store.isSignedIn())
    }

    private fun openedSignInUrl(): String {
        var intent: Intent? = null
        // signInViaBrowser runs on Dispatchers.IO, so the view intent may be started later;
        // nextStartedActivity consumes it once seen.
        eventually { intent = shadowOf(app).nextStartedActivity; assertNotNull(intent) }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        return intent!!.dataString!!
    }

    @Test fun browserSignInCompletesOnceTheLinkIsOpenedAndAcknowledgesTheCode() = runBlocking {
        // Runs in the background because the sign-in waits until the link is opened.
        val result = async(Dispatchers.IO) { CloudAccount.signInViaBrowser(app) {} }
        val url = openedSignInUrl()
        // Opening the link as a browser would completes the pending sign-in, so the await returns
        // null.
        assertEquals(200, api("GET", url).first)
        assertNull(result.await())
        assertTrue(Store.isSignedIn())
        assertEquals(StubServers.BROWSER_EMAIL, Store.cloudEmail())
        // The device code is the rest of the link after code=.
        val code = url.substringAfter("code=")
        // The acknowledgement finishes after sign-in returns. The pending sign-in must be cleared,
        // and the server answers 410 when the code is polled again.
        eventually {
            assertNull(Store.pendingSignIn())
            assertEquals(410, api("POST", "/api/device/poll", body = JSONObject().put("deviceCode", code)).first)
        }
    }

    @Test fun anExpiredSignInLinkEndsTheSignInWithAMessage() = runBlocking {
        val result = async(Dispatchers.IO) { CloudAccount.signInViaBrowser(app) {} }
        openedSignInUrl()
        // Expiring the codes while the sign-in waits must end it with the message below, signed
        // out and with nothing pending.
        StubServers.expireDeviceCodes()
        assertEquals("This sign-in link expired. Please start sign-in again.", result.await())
        assertFalse(Store.isSignedIn())
        assertNull(Store.pendingSignIn())
    }

    /**
     * The server keys the guest trial count by cloudDeviceId. With 3 already used, a rewrite
     * succeeds and the local count becomes 4. With the server at 50, the rewrite throws
     * RewriteException with the cap message, and the local count is set to 50.
     */
    @Test fun guestRewritesCountAgainstTheTrialUntilItsCap() = runBlocking {
        Store.setGuestToken(""); Store.setGuestFreeUsed(0)
        StubServers.setGuestFreeUsed(Store.cloudDeviceId(), 3)
        assertEquals(standInRewrite(text), RewriteClient.rewrite(Action.starter(), text))
        assertEquals(4, Store.guestFreeUsed())

        StubServers.setGuestFreeUsed(Store.cloudDeviceId(), 50)
        val error = runCatching { RewriteClient.rewrite(Action.starter(), text) }.exceptionOrNull()
        assertEquals("You've used your 50 free rewrites. Sign in to continue with 1,000 account rewrites.", (error as RewriteException).message)
        assertEquals(50, Store.guestFreeUsed())
    }

    @Test fun signOutRevokesTheSessionAndReleasesTheDeviceSlot() = runBlocking {
        val token = signIn("out@example.com")
        val other = otherDevice("out@example.com")
        // Registers a device id under the other session and returns the HTTP status.
        fun register(device: String) = api("POST", "/api/device/register", other, JSONObject().put("deviceId", device)).first
        (listOf(Store.cloudDeviceId()) + (1..4).map { "other-$it" }).forEach { assertEquals(200, register(it)) }
        assertEquals(403, register("other-5")) // all five slots taken

        CloudAccount.signOut()
        assertFalse(Store.isSignedIn())
        // Revoking the session and freeing the slot finish after signOut returns, hence
        // eventually. The old token must get 401, and other-5 can then take the freed slot.
        eventually {
            assertEquals(401, api("GET", "/api/me", token).first)
            assertEquals(200, register("other-5"))
        }
    }

    // Job 11: provider configuration

    private fun config(revision: String) = JSONObject(defaultConfig).put("revision", revision)
    /**
     * Revision of the config currently published, which can differ from the one persisted in
     * Store.
     */
    private fun revision() = ProviderConfiguration.current().getString("revision")

    @Test fun refreshPublishesAndPersistsAValidConfigAtMostEveryFifteenMinutes() = runBlocking {
        // Starts from a fresh fetch, so the first background refresh below falls within 15 minutes
        // of it.
        ProviderConfiguration.refresh()
        val card = AppUpdateCard("Update ready", "TorriRix 2.0 is out.", "https://updates.example/download/torririx-2.0.apk")
        // A newer revision that turns hosted checkout off and carries an update card. A successful
        // refresh must publish both and persist the JSON in Store.
        StubServers.providerConfig = config("2099-01-01.1")
            .put("features", JSONObject().put("androidHostedCheckoutEnabled", false))
            .put("appUpdates", JSONObject().put("android", JSONObject().put("enabled", true)
                .put("title", card.title).put("message", card.message).put("url", card.url))).toString()
        assertTrue(ProviderConfiguration.refresh())
        assertEquals("2099-01-01.1", revision())
        assertFalse(ProviderConfiguration.hostedCheckoutEnabled.value)
        assertEquals(card, ProviderConfiguration.appUpdateCard.value)
        assertEquals("2099-01-01.1", JSONObject(Store.providerConfig()).getString("revision"))

        StubServers.providerConfig = config("2099-01-01.2").toString()
        ProviderConfiguration.refreshInBackground()
        // A skipped refresh leaves nothing to wait for, so the test sleeps a second before
        // checking that the revision is unchanged.
        Thread.sleep(1000)
        assertEquals("2099-01-01.1", revision()) // fetched less than 15 minutes ago

        // Moving fetchedAt back by 16 minutes puts the last fetch past the 15-minute limit, so
        // this refresh fetches again.
        ProviderConfiguration.fetchedAt -= 16 * 60_000L
        ProviderConfiguration.refreshInBackground()
        eventually { assertEquals("2099-01-01.2", JSONObject(Store.providerConfig()).getString("revision")) }
        assertEquals("2099-01-01.2", revision())
        // The new revision has neither override, so hosted checkout reads true again and the
        // update card is cleared.
        assertTrue(ProviderConfiguration.hostedCheckoutEnabled.value)
        assertNull(ProviderConfiguration.appUpdateCard.value)
    }

    @Test fun aConfigFailingValidationIsNeitherPublishedNorPersisted() = runBlocking {
        ProviderConfiguration.refresh()
        val stored = Store.providerConfig()
        val before = revision()
        // This config also turns hosted checkout off, so if any part of it were applied, the
        // checks below would catch it.
        val bad = config("2099-03-01.1").put("features", JSONObject().put("androidHostedCheckoutEnabled", false))
        // Moving the openai baseUrl to a different host must make validation fail.
        bad.getJSONObject("providers").getJSONObject("openai").put("baseUrl", "https://api.openai.com.evil.example/v1")
        StubServers.providerConfig = bad.toString()
        // refresh returns false, and the published revision, the flag and the stored JSON must
        // stay as they were.
        assertFalse(ProviderConfiguration.refresh())
        assertEquals(before, revision())
        assertTrue(ProviderConfiguration.hostedCheckoutEnabled.value)
        assertEquals(stored, Store.providerConfig())
    }

    // Job 12: update check

    @Test fun aNewerPublishedVersionIsOfferedWhenTheAppOpens() = runBlocking {
        assertNull(UpdateCheck.check(app)) // the manifest's versionCode 1 is the installed one
        val apk = "https://updates.example/download/torririx-1.1.apk"
        // A manifest whose versionCode 2 exceeds the installed 1 must yield an Update with that
        // version name and URL.
        StubServers.updateManifest = """{"android": {"versionCode": 2, "version": "1.1", "url": "$apk"}}"""
        assertEquals(UpdateCheck.Update("1.1", apk), UpdateCheck.check(app))
        // AppOpening runs the check on its own and publishes the result in update, so the test
        // waits for it.
        val opening = AppOpening(app)
        eventually { assertEquals(UpdateCheck.Update("1.1", apk), opening.update.value) }
    }

    // Job 13: measurement

    /** Measurement (off) as on a new installation, first_open unsent, with the backend config read. */
    private fun freshMeasurement() {
        Store.prepareMeasurementInstallation(-1L)
        // initialize reads the measurement config in the background; setEnabled is only called
        // once configured is true.
        AppMeasurement.initialize(app)
        eventually { assertTrue(AppMeasurement.configured.value) }
    }

    private fun dropRevocations() {
        // Reads the queue again on each pass and removes its first entry by id until the queue is
        // empty.
        while (Store.pendingMeasurementRevocations().length() > 0)
            Store.removeMeasurementRevocation(Store.pendingMeasurementRevocations().getJSONObject(0).getString("id"))
    }

    private fun eventsOf(id: String) =
        StubServers.measurementEvents().filter { it.getString("measurementId") == id }.associateBy { it.getString("type") }

    @Test fun optInRegistersSendsEventsAndAnOptOutIsRevokedBeforeTheNextOptIn() = runBlocking {
        freshMeasurement()
        val token = signIn("measure@example.com")
        // setEnabled returns null on success and an error message otherwise, as the refused opt-in
        // below shows.
        assertNull(AppMeasurement.setEnabled(true))
        val id = Store.measurementId()
        assertTrue(Store.measurementReceipt().isNotBlank())
        assertTrue(AppMeasurement.consent.value)
        assertEquals(true, StubServers.measurementConsent(id))
        eventually {
            val events = eventsOf(id)
            // A first opt-in must send first_open, app_active and registration, and Store must
            // mark each one sent by its eventId. The registration event carries the signed-in
            // session token.
            assertEquals(setOf("first_open", "app_active", "registration"), events.keys)
            assertEquals("com.android.vending", events.getValue("first_open").getString("installerPackage"))
            assertEquals(token, events.getValue("registration").getString("accountToken"))
            assertTrue(events.values.all { Store.measurementEventSent(it.getString("eventId")) })
        }

        // Opting out and back in: the old id must be revoked on the server before a new, different
        // id is registered, and no revocation may stay queued.
        assertNull(AppMeasurement.setEnabled(false))
        assertFalse(Store.measurementConsent())
        assertNull(AppMeasurement.setEnabled(true))
        assertEquals(false, StubServers.measurementConsent(id))
        assertEquals(0, Store.pendingMeasurementRevocations().length())
        val again = Store.measurementId()
        assertNotEquals(id, again)
        assertEquals(true, StubServers.measurementConsent(again))
        // first_open is not sent again for the new id; only app_active and registration follow.
        eventually { assertEquals(setOf("app_active", "registration"), eventsOf(again).keys) }

        AppMeasurement.setEnabled(false) // off again, so no event of this test is in flight in the next one
        eventually { assertEquals(false, StubServers.measurementConsent(again)) }
    }

    @Test fun optInIsRefusedWhileAnEarlierRevocationIsUnsent() = runBlocking {
        freshMeasurement()
        // A revocation with a receipt the server doesn't know stays unsent. While it is queued,
        // the opt-in is refused with the message below, and neither consent nor the queue changes.
        Store.queueMeasurementRevocation("earlier-id", "rcpt_the_server_does_not_know")
        assertEquals("Connect to the internet to sync your previous measurement choice.", AppMeasurement.setEnabled(true))
        assertFalse(Store.measurementConsent())
        assertEquals(1, Store.pendingMeasurementRevocations().length())
        // Cleared here so it can't refuse a later test's opt-in.
        dropRevocations()
    }

    // Job 5: the rewrite service

    /** The service starts a rewrite on the main thread: nothing queued there means it started none. */
    private fun rewriteStarted() = !shadowOf(Looper.getMainLooper()).isIdle

    /**
     * Lists the texts the service set on the field through ACTION_SET_TEXT, in order. An empty
     * list means the field was left as typed.
     */
    private fun textsSet(field: AccessibilityNodeInfo) = shadowOf(field).performedActionsWithArgs
        .filter { it.first == AccessibilityNodeInfo.ACTION_SET_TEXT }
        .map { it.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString() }

    @Test @Config(shadows = [FocusedFieldShadow::class])
    fun serviceReplacesTheTypedTextWithItsRewriteAfterTheTrigger() {
        // Set beforehand so the test can see a successful rewrite clear it, along with lastError.
        Store.setRewriteTrouble(true)
        val field = type("$text cg")
        eventually { assertEquals(listOf(standInRewrite(text)), textsSet(field)) }
        // type cleared Diag, so the first line belongs to this rewrite.
        assertTrue(Diag.recentLines().first().contains("OK"))
        assertFalse(Store.rewriteTrouble())
        assertEquals("", Store.lastError())
    }

    /**
     * With a GROQ key stored and the action pointing at that provider, the rewrite goes through
     * it, and the Diag line names the provider.
     */
    @Test @Config(shadows = [FocusedFieldShadow::class])
    fun anActionWithAProviderKeyRewritesThroughThatProvider() {
        Store.setApiKey(ProviderKind.GROQ, StubServers.PROVIDER_KEYS.getValue("groq"))
        Store.saveActions(listOf(Action(name = "Fix", trigger = "fx", prompt = "Fix the spelling.", providerId = ProviderKind.GROQ.id)))
        val field = type("$text fx")
        eventually { assertEquals(listOf(standInRewrite(text)), textsSet(field)) }
        assertTrue(Diag.recentLines().first().contains("OK  ok | groq"))
        // The setup rule doesn't reset provider keys, so the key is removed here.
        Store.setApiKey(ProviderKind.GROQ, "")
    }

    /**
     * Each negative case checks the main looper right after type: a rewrite starts there, so an
     * idle looper means none was started. Password fields, text without a trigger and a disabled
     * action must start nothing.
     */
    @Test @Config(shadows = [FocusedFieldShadow::class])
    fun passwordFieldsTextWithoutATriggerDisabledActionsAndChangedFieldsAreLeftAlone() {
        type("$text cg", password = true)
        assertFalse("password field", rewriteStarted())
        type(text)
        assertFalse("no trigger", rewriteStarted())
        Store.saveActions(listOf(Action.starter().copy(enabled = false)))
        type("$text cg")
        assertFalse("disabled action", rewriteStarted())
        Store.saveActions(listOf(Action.starter()))
        val changed = type("$text cg").also { it.text = "$text, cg" } // typed on before the rewrite came back
        // The rewrite itself succeeds, but the field's text no longer matches what was typed, so
        // the result must not be written.
        eventually { assertTrue(Diag.recentLines().first().contains("OK")) }
        assertEquals(emptyList<String>(), textsSet(changed))
    }

    /**
     * The failure must set rewriteTrouble, store the trial's message as lastError, log ERR in Diag
     * and set no text on the field.
     */
    @Test @Config(shadows = [FocusedFieldShadow::class])
    fun aFailedRewriteRecordsTroubleAndLeavesTheFieldAlone() {
        val field = type("x".repeat(1001) + " cg") // over the free trial's 1,000 characters
        eventually { assertTrue(Store.rewriteTrouble()) }
        assertTrue(Store.lastError().startsWith("Free trial text is limited to 1,000 characters."))
        assertTrue(Diag.recentLines().first().contains("ERR"))
        assertEquals(emptyList<String>(), textsSet(field))
    }
}
