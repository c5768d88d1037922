/*
 * Shows the app's entry screen and chooses it from the shared TorriRixApp.startup state. While
 * startup is Loading, the splash stays up and the activity waits for the state to change, then
 * recreates itself. On Failed it builds a plain view with a retry button. In any other state it
 * gets an AppOpening view model and passes it to the Compose root. Launcher intents restart the
 * opening, and each resume while Ready refreshes provider settings, resumes cloud sign-in and
 * reports a foreground event.
 */
package com.torririx.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.torririx.app.ai.ProviderConfiguration
import com.torririx.app.data.AppMeasurement
import com.torririx.app.data.CloudAccount
import com.torririx.app.data.signInViaBrowser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Assigned only on the normal path, so callbacks must check isInitialized before using it.
     */
    private lateinit var opening: AppOpening

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keep the system splash visible until startup has left the loading state.
        val splash = installSplashScreen()
        splash.setKeepOnScreenCondition { TorriRixApp.startup.value == StartupState.Loading }
        super.onCreate(savedInstanceState)
        if (TorriRixApp.startup.value == StartupState.Loading) {
            // Tied to lifecycleScope, so the wait is cancelled if this instance is destroyed
            // first; the early return leaves no content set meanwhile.
            lifecycleScope.launch {
                TorriRixApp.startup.first { it != StartupState.Loading }
                recreate() // shows whichever screen the finished startup calls for
            }
            return
        }
        if (TorriRixApp.startup.value == StartupState.Failed) {
            setContentView(
                LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    setPadding(48, 48, 48, 48)
                    setBackgroundColor(Color.rgb(13, 14, 20))
                    addView(TextView(this@MainActivity).apply {
                        text = "TorriRix couldn't start. Try again."
                        textSize = 18f
                        setTextColor(Color.WHITE)
                    })
                    addView(Button(this@MainActivity).apply {
                        text = "Try again"
                        setOnClickListener {
                            // If start puts the state back to Loading, the recreated activity
                            // takes the waiting path above.
                            TorriRixApp.start(this@MainActivity)
                            recreate()
                        }
                    })
                },
            )
            return
        }
        // ViewModelProvider returns the same AppOpening to later instances of this activity while
        // its store is kept.
        opening = ViewModelProvider(this)[AppOpening::class.java]
        setContent { AppRoot(opening) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later getIntent calls then see this newest intent.
        setIntent(intent)
        // A launcher tap on an already-running task begins the opening again.
        if (intent.action == Intent.ACTION_MAIN && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            if (::opening.isInitialized) opening.begin()
        }
    }

    override fun onResume() {
        super.onResume()
        // Startup can reach Ready before this instance's recreate has run, so opening must also be
        // set.
        if (TorriRixApp.startup.value == StartupState.Ready && ::opening.isInitialized) {
            ProviderConfiguration.refreshInBackground(true)
            CloudAccount.resumeSignIn(this)
            AppMeasurement.foreground()
        }
    }

    private suspend fun signInViaBrowser() {
        CloudAccount.signInViaBrowser(this) {}
    }
}
