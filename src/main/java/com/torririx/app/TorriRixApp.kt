package com.torririx.app

import android.app.Application
import android.content.Context
import com.torririx.app.ai.ProviderConfiguration
import com.torririx.app.data.AppMeasurement
import com.torririx.app.data.Store
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Application entry point. Initializes the [Store] singleton, then starts the provider
 * configuration and measurement.
 */
class TorriRixApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before any activity starts, so every screen finds Store ready.
        Store.init(this)
        start(this)
    }

    companion object {
        private val state = MutableStateFlow(StartupState.Loading)
        val startup: StateFlow<StartupState> = state.asStateFlow()

        /** Loading while the start runs, Ready after it, Failed if it throws. */
        fun start(context: Context) {
            state.value = StartupState.Loading
            state.value = try {
                ProviderConfiguration.initialize()
                AppMeasurement.initialize(context.applicationContext)
                StartupState.Ready
            } catch (e: Exception) {
                StartupState.Failed
            }
        }
    }
}
