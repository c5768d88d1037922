/*
 * What the app checks each time it opens: whether a newer release is published. begin() runs the
 * check again, e.g. when the launcher brings an already running task to the front.
 */
package com.torririx.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppOpening(application: Application) : AndroidViewModel(application) {
    private val found = MutableStateFlow<UpdateCheck.Update?>(null)
    val update: StateFlow<UpdateCheck.Update?> = found.asStateFlow()

    init {
        begin()
    }

    fun begin() {
        viewModelScope.launch { found.value = UpdateCheck.check(getApplication()) }
    }
}
