/*
 * Tests onboarding flows that talk to the stub servers. The withServers rule signs the app out,
 * clears the Groq key and resets onboarding before the activity launches. One test pastes a
 * well-formed key that the server rejects, then a sentence that contains the accepted key, and
 * checks that Store holds a key only after it is accepted. The other test signs in with Google and
 * continues to the tabs.
 */
package com.torririx.app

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
    /**
     * The setup rule is the outer link of the chain, so it runs before the compose rule launches
     * MainActivity, and the activity reads the reset Store.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(withServers {
        CloudAccount.signOut()
        Store.setApiKey(ProviderKind.GROQ, "")
        Store.setOnboarded(false)
    }).around(compose)

    @Test fun savesAPastedGroqKeyAfterItsRejection() {
        val key = StubServers.PROVIDER_KEYS.getValue("groq")
        val field = compose.field("Groq API key")
        field.performTextReplacement("gsk_" + "x".repeat(52))
        compose.onNodeWithText("Save key").performClick()
        // The error line starts with the provider name. Store stays empty because the rejected key
        // is not saved.
        compose.waitFor("Groq:")
        assertEquals("", Store.apiKey(ProviderKind.GROQ))

        // The key sits inside other words, so saving has to pick it out of them.
        field.performTextReplacement("Here it is: $key thanks")
        compose.onNodeWithText("Save key").performClick()
        compose.waitFor("Saved ✓")
        assertEquals(key, Store.apiKey(ProviderKind.GROQ))
    }

    @Test fun signsInWithGoogleThenFinishes() {
        compose.onNodeWithText("Sign in with Google").performClick()
        compose.waitFor("Signed in as user@example.com")
        compose.onNodeWithText("Continue").performScrollTo().performClick()
        compose.onNodeWithText("Actions").assertExists()
    }
}
