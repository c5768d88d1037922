/*
 * Tests Store and data rules, with Store initialised on a plain Application before each test. The
 * tests cover the order in which action fields are validated, the one-time trigger migration of
 * the starter action, the Groq limits line, the measurement revocation queue, and how cloud
 * requests get their Authorization header and body.
 */
package com.torririx.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataRulesTest {
    @Before fun init() = Store.init(ApplicationProvider.getApplicationContext())

    @Test fun actionValidationNamesTheFirstBlankField() {
        val valid = Action.starter()
        // A blank model passes. Name, trigger and prompt are checked in that order, and the
        // message names the first blank one.
        assertNull(valid.copy(model = "").validationError())
        assertEquals("Give this action a name.", valid.copy(name = " ", trigger = "").validationError())
        assertEquals("Add the trigger you will type after your text.", valid.copy(trigger = "", prompt = "").validationError())
        assertEquals("Add instructions for the rewrite.", valid.copy(prompt = "\n").validationError())
    }

    @Test fun legacyDefaultGetsTheCurrentTriggerOnce() {
        val legacy = Action.starter().copy(trigger = "gg")
        val custom = Action.starter().copy(trigger = "gg", prompt = "Shorter.")
        // Only the action that equals the starter except for its old trigger is migrated. custom
        // has a different prompt, so it keeps "gg".
        val migrated = Store.migrateLegacyDefaultActions(listOf(legacy, custom))
        assertEquals(listOf(Action.DEFAULT_TRIGGER, "gg"), migrated.map { it.trigger })
        // Once seen, the same action keeps whatever trigger it has.
        assertEquals("gg", Store.migrateLegacyDefaultActions(listOf(legacy)).single().trigger)
    }

    @Test fun groqLimitsText() {
        // The arguments are requests remaining, request limit and tokens per minute, and the
        // numbers are shown with thousands separators.
        Store.setGroqLimits("14399", "14400", "6000")
        assertEquals("14,399 / 14,400 requests left today · 6,000 tokens/min", Store.groqLimits())
        // With remaining missing, the line shows the limit as remaining, 1,000 / 1,000, and leaves
        // out the token part.
        Store.setGroqLimits(null, "1000", null)
        assertEquals("1,000 / 1,000 requests left today", Store.groqLimits())
        // After this call, with no limit and a non-numeric token value, the shown line is
        // unchanged.
        Store.setGroqLimits("5", null, "x")
        assertEquals("1,000 / 1,000 requests left today", Store.groqLimits())
    }

    @Test fun revocationQueueKeepsTheIdThatTheFlushReads() {
        Store.queueMeasurementRevocation("m-1", "r-1")
        Store.queueMeasurementRevocation("m-2", "r-2")
        // An empty id is not queued, so only two entries remain.
        Store.queueMeasurementRevocation("", "r-3")
        val queued = Store.pendingMeasurementRevocations()
        assertEquals(listOf("m-1", "m-2"), List(queued.length()) { queued.getJSONObject(it).getString("id") })
        Store.removeMeasurementRevocation("m-1")
        // After m-1 is removed, m-2 comes first and still carries its own receipt.
        assertEquals("r-2", Store.pendingMeasurementRevocations().getJSONObject(0).getString("receipt"))
        Store.removeMeasurementRevocation("m-2")
        assertEquals(0, Store.pendingMeasurementRevocations().length())
    }

    @Test fun cloudRequestAuthAndBody() {
        // A POST with no JSON still sends "{}", together with a bearer token.
        val post = buildCloudRequest("https://cloud-api.example/api/x", "POST", null, "tok")
        assertEquals("Bearer tok", post.header("Authorization"))
        assertEquals("{}", Buffer().also { post.body!!.writeTo(it) }.readUtf8())
        // A blank token adds no Authorization header.
        val put = buildCloudRequest("https://cloud-api.example/api/x", "PUT", JSONObject().put("a", 1), " ")
        assertNull(put.header("Authorization"))
        assertEquals("""{"a":1}""", Buffer().also { put.body!!.writeTo(it) }.readUtf8())
        // A GET has no body at all.
        assertNull(buildCloudRequest("https://cloud-api.example/api/x", "GET", null, null).body)
    }
}
