/*
 * Forwards the measurement toggle and stores its result, so a null from setEnabled clears any
 * earlier error shown.
 */
package com.torririx.app

import androidx.compose.runtime.MutableState

import com.torririx.app.data.AppMeasurement

/** Applies the measurement toggle and shows the returned error, if any. */
suspend fun applyMeasurementEnabled(enabled: Boolean, measurementErrorState: MutableState<String?>) {
    measurementErrorState.value = AppMeasurement.setEnabled(enabled)
}
