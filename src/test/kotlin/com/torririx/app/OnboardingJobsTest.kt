package com.torririx.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.torririx.app.data.CloudAccount
import com.torririx.app.data.ProviderKind
import com.torririx.app.data.Store
import com.torririx.stubs.StubServers
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingJobsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(withServers {
        CloudAccount.signOut()
        Store.setApiKey(ProviderKind.GROQ, "")
        Store.setOnboarded(false)
    }).around(compose)

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun savesAPastedGroqKeyAfterItsRejection() {
        val key = StubServers.PROVIDER_KEYS.getValue("groq")
        val field = compose.onNode(hasSetTextAction() and hasText("Groq API key"))
        field.performTextReplacement("gsk_" + "x".repeat(52))
        compose.onNodeWithText("Save key").performClick()
        waitFor("Groq:")
        assertEquals("", Store.apiKey(ProviderKind.GROQ))

        field.performTextReplacement("Here it is: $key thanks")
        compose.onNodeWithText("Save key").performClick()
        waitFor("Saved ✓")
        assertEquals(key, Store.apiKey(ProviderKind.GROQ))
    }

    @Test fun signsInWithGoogleThenFinishes() {
        compose.onNodeWithText("Sign in with Google").performClick()
        waitFor("Signed in as user@example.com")
        compose.onNodeWithText("Continue").performScrollTo().performClick()
        compose.onNodeWithText("Actions").assertExists()
    }
}
