package com.torririx.app

import android.app.Application
import com.torririx.app.data.Store

/**
 * Application entry point. Initializes the [Store] singleton.
 */
class TorriRixApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before any activity starts, so every screen finds Store ready.
        Store.init(this)
    }
}
