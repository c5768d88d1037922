/*
 * Holds Compose UI tests run under Robolectric against MainActivity, plus the rule helpers that
 * the other app tests share. before wraps setup in an ExternalResource, and each test chains that
 * resource outside the compose rule so it runs before the activity exists. withServers adds server
 * start, measurement off and an app restart on top of before. field finds text inputs and waitFor
 * waits for text that comes from background work. OnboardingTest covers first launch. ScreensTest
 * starts already onboarded with one starter action, drives the Actions, editor, key, diagnostics
 * and guide screens, and checks Store after each UI step.
 */
package com.torririx.app

import android.content.Context
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.torririx.app.data.Action
import com.torririx.app.data.AppMeasurement
import com.torririx.app.data.Diag
import com.torririx.app.data.Store
import com.torririx.stubs.StubServers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs before MainActivity starts (the app and its Store are ready by then). An installed app has
 * an install source, which measurement's first-open event reads; Robolectric's package needs one.
 */
fun before(setup: () -> Unit) = object : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.packageManager).setInstallSourceInfo(context.packageName, null, "com.android.vending")
        // The caller's setup runs last, so it can overwrite anything the earlier steps wrote to
        // Store.
        setup()
    }
}

/** Like [before], with the stand-in servers up and the app's start run again against them. */
fun withServers(setup: () -> Unit) = before {
    // The servers come up first, so the measurement call and the app restart below can both reach
    // them.
    StubServers.start()
    // Measurement off, so no default opt-in sends events that outlive the test.
    runBlocking { AppMeasurement.setEnabled(false) }
    // This runs before setup, so the Store values that the caller resets win over anything this
    // start writes.
    TorriRixApp.start(ApplicationProvider.getApplicationContext())
    setup()
}

/** The text field with this label. */
fun ComposeTestRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))

/** Waits up to 10 s for a node showing [text] (server answers arrive off the main thread). */
fun ComposeTestRule.waitFor(text: String) = waitUntil(10_000) {
    // The match is a substring match, so "Groq:" finds a longer error line. Fetching all nodes
    // does not throw when none match yet. If nothing appears within 10 000 ms, waitUntil fails the
    // test.
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * This test uses before, not withServers, so no stub servers run for it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(before { Store.setOnboarded(false) }).around(compose)

    @Test fun firstLaunchShowsOnboardingAndContinueLeadsToTheTabs() {
        compose.onNodeWithText("Welcome to TorriRix").assertExists()
        compose.onNodeWithText("Continue").performScrollTo().performClick()
        compose.onNodeWithText("Actions").assertExists()
        // Continue must save the onboarded flag, not only switch screens.
        assertTrue(Store.hasOnboarded())
    }
}

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The test starts past onboarding with exactly one action, the starter, so single() and index
     * 0 below refer to it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(before {
        Store.setOnboarded(true)
        Store.saveActions(listOf(Action.starter()))
    }).around(compose)

    @Test fun actionsTabTogglesSavesAndOpensPro() {
        compose.onNodeWithText("Actions").performClick()
        // The switch is the toggleable node whose parent shows the action's name. It starts on,
        // and one click turns it off.
        compose.onNode(isToggleable() and hasParent(hasText("Fix grammar"))).assertIsOn().performClick().assertIsOff()
        // The toggle is written to Store at once, without a separate save.
        assertFalse(Store.actions.single().enabled)
        compose.onNodeWithText("Go Pro").performClick()
        compose.onNodeWithText("TorriRix Pro").assertExists()
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("TorriRix Pro").assertDoesNotExist()
    }

    @Test fun editorValidatesSavesEditsDeletesAndCancels() {
        compose.onNodeWithText("Actions").performClick()
        compose.onNodeWithText("New action").performClick()
        // A name of one space counts as blank, so Save shows the name message and adds nothing.
        compose.field("Name").performTextReplacement(" ")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.onNodeWithText("Give this action a name.").assertExists()
        assertEquals(1, Store.actions.size)

        compose.field("Name").performTextReplacement("Shorten")
        compose.field("Trigger").performTextReplacement("sh")
        compose.field("Instructions").performTextReplacement("Make it shorter.")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // A new action is appended after the existing ones.
        assertEquals(listOf("Fix grammar", "Shorten"), Store.actions.map { it.name })
        assertEquals("sh", Store.actions[1].trigger)

        // Tapping a listed action opens the editor on it. Saving replaces that action in place at
        // index 1.
        compose.onNodeWithText("Shorten").performClick()
        compose.field("Trigger").performTextReplacement("sx")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        assertEquals("sx", Store.actions[1].trigger)

        compose.onNodeWithText("Shorten").performClick()
        compose.onNodeWithText("Delete").performScrollTo().performClick()
        assertEquals(listOf("Fix grammar"), Store.actions.map { it.name })

        compose.onNodeWithText("Fix grammar").performClick()
        compose.field("Name").performTextReplacement("Changed")
        // Cancel throws away the typed name, so neither Store nor the list changes.
        compose.onNodeWithText("Cancel").performScrollTo().performClick()
        assertEquals(listOf("Fix grammar"), Store.actions.map { it.name })
        compose.onNodeWithText("Changed").assertDoesNotExist()
    }

    @Test fun providerKeySaveWithAnEmptyKeyAsksForOne() {
        compose.onNodeWithText("Actions").performClick()
        compose.onNodeWithText("Fix grammar").performClick()
        compose.onNodeWithText("Groq").performClick()
        compose.field("API key").performTextReplacement("   ")
        // Several nodes read "Save" on this screen, and the first one found is clicked.
        compose.onAllNodesWithText("Save")[0].performScrollTo().performClick()
        // A key of only whitespace counts as empty. validateKey gives the same message for a blank
        // key.
        compose.onNodeWithText("Enter a key first.").assertExists()
    }

    @Test fun diagnosticsOpensFromAccountAndSetsAutoSend() {
        compose.onNodeWithText("Account").performClick()
        compose.onNodeWithText("Diagnostics").performScrollTo().performClick()
        val autoSend = compose.onNode(isToggleable() and hasAnySibling(hasText("Send each event automatically")))
        // The starting value is read rather than assumed, so the test passes whatever Diag's
        // default is.
        val before = Diag.autoSend()
        autoSend.performClick()
        assertEquals(!before, Diag.autoSend())
        compose.onNodeWithContentDescription("Back").performClick()
        // After Back the diagnostics screen is gone, so its switch no longer exists.
        autoSend.assertDoesNotExist()
    }

    @Test fun accessibilityGuideOpensAndCloses() {
        // No tab is clicked first, so the guide link has to be on the screen shown at start.
        compose.onNodeWithText("Blocked by “Restricted setting”? See the fix").performScrollTo().performClick()
        compose.onNodeWithText("Allow restricted settings", substring = true).assertExists()
        compose.onNodeWithText("Hide the step-by-step guide").performClick()
        compose.onNodeWithText("Allow restricted settings", substring = true).assertDoesNotExist()
    }
}
