/*
 * Compose UI tests under Robolectric that drive MainActivity through its Home, Actions and Account
 * screens, then check what each job left in Store and in the requests StubServers recorded.
 * RuleChain makes withServers the outer rule around the activity's compose rule. The block passed
 * to withServers signs out, marks onboarding done, keeps only the starter action and blanks every
 * provider key, the compatible base URL, the trouble flag and the last error. Tests click nodes by
 * their visible text and wait for a result text to appear before they read Store.
 */
package com.torririx.app

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.torririx.app.data.Action
import com.torririx.app.data.AppMeasurement
import com.torririx.app.data.CloudAccount
import com.torririx.app.data.Diag
import com.torririx.app.data.ProviderKind
import com.torririx.app.data.Store
import com.torririx.stubs.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The jobs that reach a server, started from the screens, against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(withServers {
        CloudAccount.signOut()
        Store.setOnboarded(true)
        Store.saveActions(listOf(Action.starter()))
        for (kind in ProviderKind.entries) Store.setApiKey(kind, "")
        Store.setBaseUrl(ProviderKind.OPENAI_COMPATIBLE, "")
        Store.setRewriteTrouble(false)
        Store.setLastError(null)
    }).around(compose)

    /**
     * Fails the test if condition is still false after 10 seconds.
     */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000, condition)
    /**
     * nextStartedActivity removes the intent it returns, so each call sees the next started
     * activity. When no activity was started this gives an empty string, which fails the URL
     * comparison.
     */
    private fun openedUrl() = shadowOf(compose.activity.application).nextStartedActivity?.dataString.orEmpty()

    /**
     * Saving a key runs a key check, and its success text is awaited before Store is read. Save is
     * taken by index because the screen shows more than one node with that text. The second half
     * repeats the flow for OPENAI_COMPATIBLE, which also takes a Base URL that must be stored
     * exactly as typed, trailing slash included.
     */
    @Test fun editorSavesTestsAndRemovesProviderKeys() {
        compose.onNodeWithText("Actions").performClick()
        compose.onNodeWithText("Fix grammar").performClick()
        compose.onNodeWithText("Groq").performClick()
        compose.field("API key").performTextReplacement(StubServers.PROVIDER_KEYS.getValue("groq"))
        compose.onAllNodesWithText("Save")[0].performScrollTo().performClick()
        compose.waitFor("Key works ✓")
        assertEquals(StubServers.PROVIDER_KEYS.getValue("groq"), Store.apiKey(ProviderKind.GROQ))
        // The link is matched by substring, and the opened intent's data must equal
        // ProviderKind.GROQ.apiKeyUrl.
        compose.onNodeWithText("Get a free key", substring = true).performClick()
        assertEquals(ProviderKind.GROQ.apiKeyUrl, openedUrl())
        compose.onNodeWithText("Remove key").performClick()
        assertFalse(Store.hasApiKey(ProviderKind.GROQ))

        compose.onNodeWithText("OpenAI-compatible").performScrollTo().performClick()
        compose.field("Base URL").performTextReplacement("https://compatible.example/v1/")
        compose.field("API key").performTextReplacement(StubServers.PROVIDER_KEYS.getValue("openai_compatible"))
        compose.onAllNodesWithText("Save")[0].performScrollTo().performClick()
        compose.waitFor("Key works ✓")
        assertEquals("https://compatible.example/v1/", Store.baseUrlOverride(ProviderKind.OPENAI_COMPATIBLE))
    }

    /**
     * Seeds an error record, the trouble flag, the last error and a remembered AI output, then
     * recreates the activity so Home reads them on a fresh start.
     */
    @Test fun homeSendsTheTroubleReportAndTheLastAiOutput() {
        Diag.rewrite("error", "http_429", "groq", "openai/gpt-oss-20b", http = 429, err = "Groq is rate-limiting")
        Store.setRewriteTrouble(true)
        Store.setLastError("Groq is rate-limiting")
        Diag.rememberAiOutput("Please send me the report before lunch.", "torririx", "torririx")
        compose.activityRule.scenario.recreate()

        compose.onNodeWithText("Send a diagnostics report").performClick()
        // The diagnostics upload is recognised by its e object's err field, which must match the
        // message recorded above.
        waitUntil { StubServers.diagUploads().any { it.getJSONObject("e").getString("err") == "Groq is rate-limiting" } }

        compose.onNodeWithText("Report the last AI output").performClick()
        compose.onNodeWithText("Send report").performClick()
        compose.waitFor("AI output reported. Thank you.")
        assertEquals("Please send me the report before lunch.", StubServers.reports().last().getString("output"))
    }

    /**
     * FocusedFieldShadow lets type() hand the service a focused field. The activity stays in
     * CREATED while each rewrite runs, and the outcome must show only once it is RESUMED.
     */
    @Test @Config(shadows = [FocusedFieldShadow::class])
    fun homeShowsTheLastRewritesOutcomeOnReturnToTheApp() {
        val scenario = compose.activityRule.scenario
        scenario.moveToState(Lifecycle.State.CREATED) // another app is in front
        type("x".repeat(1001) + " cg") // over the free trial's 1,000 characters
        eventually { assertTrue(Store.rewriteTrouble()) } // waitUntil idles nothing while the activity is stopped
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitFor("The last rewrite didn't work")

        scenario.moveToState(Lifecycle.State.CREATED)
        type("hey plz snd me teh rpt b4 lunch cg")
        eventually { assertFalse(Store.rewriteTrouble()) }
        scenario.moveToState(Lifecycle.State.RESUMED)
        // After a successful rewrite clears rewriteTrouble, Home must show the feedback prompt and
        // no failure card.
        compose.waitFor("Something wrong with the last AI output?")
        compose.onNodeWithText("The last rewrite didn't work").assertDoesNotExist()
    }

    /**
     * Google sign-in must show the account's email. Once the sign-in's sync is done, a server-side
     * free count of 7 must appear after Refresh. After sign-out, the same screen signs in again
     * with email and password.
     */
    @Test fun accountSignsInRefreshesSignsOutAndSetsMeasurement() {
        compose.onNodeWithText("Account").performClick()
        compose.onNodeWithText("Sign in with Google").performClick()
        compose.waitFor("Signed in as user@example.com")
        waitUntil { Store.promptsRev() > 0 } // the sign-in's own sync, with its refresh, is done
        StubServers.setAccountFreeUsed("user@example.com", 7) // rewrites made on another device
        compose.onNodeWithText("Refresh").performClick()
        compose.waitFor("Plan: Free (7 of 1000 rewrites used)")
        compose.onNodeWithText("Sign out").performClick()
        assertFalse(Store.isSignedIn())

        compose.field("Email").performTextReplacement("ada@example.com")
        compose.field("Password").performTextReplacement("secret")
        compose.onNodeWithText("Sign in with email").performClick()
        compose.waitFor("Signed in as ada@example.com")

        // The measurement switch is the toggleable node beside the disclosure text. It is clicked
        // only once AppMeasurement.configured is true, and each click is followed by a wait for
        // the Store state it should reach.
        val measurement = compose.onNode(isToggleable() and hasAnySibling(hasText(AppMeasurement.disclosure)))
        waitUntil { AppMeasurement.configured.value }
        measurement.performScrollTo().performClick()
        // Turning measurement on must record consent, a receipt and a sent first-open event.
        waitUntil { Store.measurementConsent() && Store.measurementReceipt().isNotBlank() && Store.measurementEventSent("first-open") }
        measurement.performClick()
        // Turning it off must clear consent and leave no revocation queued.
        waitUntil { !Store.measurementConsent() && Store.pendingMeasurementRevocations().length() == 0 }
    }

    /**
     * The sign-in push leaves the vault at rev 1, so putVault with baseRev 1 moves it to rev 2,
     * holding only formal. resumeSignIn must pull that vault into the Actions screen, replacing
     * the local starter action rather than merging with it.
     */
    @Test fun actionsShowTheVaultThatTheResumeSyncPulled() {
        compose.onNodeWithText("Account").performClick()
        compose.field("Email").performTextReplacement("resume@example.com")
        compose.field("Password").performTextReplacement("secret")
        compose.onNodeWithText("Sign in with email").performClick()
        waitUntil { Store.promptsRev() == 1 } // the sign-in's own sync pushed the local actions
        compose.onNodeWithText("Actions").performClick()

        putVault(otherDevice("resume@example.com"), 1, "formal")
        CloudAccount.resumeSignIn(compose.activity)
        compose.waitFor("formal")
        compose.onNodeWithText("Fix grammar").assertDoesNotExist()
    }

    /**
     * Get Pro while signed out must sign in first, then open the checkout URL with the email
     * URL-encoded, so @ becomes %40. The paid button must report the payment as still confirming.
     * A well-formed but unknown activation code is refused, and the plan stays free.
     */
    @Test fun proBuysThroughCheckoutAndRefusesACode() {
        compose.onNodeWithText("Actions").performClick()
        compose.onNodeWithText("Go Pro").performClick()
        compose.onNodeWithText("Get Pro").performClick()
        compose.waitFor("I've paid")
        assertTrue(Store.isSignedIn())
        assertEquals("${CloudAccount.API_BASE}/checkout?email=user%40example.com", openedUrl())
        compose.onNodeWithText("I've paid: activate Pro").performClick()
        compose.waitFor("Your payment is still confirming.")

        compose.field("Activation code").performTextReplacement("CG-ABCD-EFGH-JKLM")
        compose.onNodeWithText("Activate").performClick()
        compose.waitFor("That code isn't valid. Double-check it.")
        assertEquals("free", Store.cloudPlan())
    }
}
