/*
 * Takes its screenshots by drawing the activity's root view into an ARGB bitmap and saving the
 * bitmap as a PNG. Native graphics mode is what makes Robolectric draw real pixels. Because
 * withServers resets onboarding, the first frame is the onboarding screen.
 */
package com.torririx.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.torririx.app.data.Store
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: starts the app from MainActivity, as on a first launch, and writes
 * screenshots of the onboarding screen and, after Continue, of the tabs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(withServers { Store.setOnboarded(false) }).around(compose)

    private fun screenshot(name: String) {
        // This waits for pending composition and layout, so the drawn frame matches the current
        // state.
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and a second run with the same name
        // overwrites the earlier file.
        val file = File("target/screenshots/$name.png").absoluteFile
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }

    @Test fun start() {
        screenshot("onboarding")
        compose.onNodeWithText("Continue").performScrollTo().performClick()
        screenshot("tabs")
    }
}
