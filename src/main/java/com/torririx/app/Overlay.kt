/*
 * Names which overlay is open; Edit carries the Action being edited, the other cases need no data.
 */
package com.torririx.app

import com.torririx.app.data.Action

/** The screen currently shown above the main screen, if any. */
internal sealed class Overlay {
    data object None : Overlay()
    data class Edit(val action: Action) : Overlay()
    data object Pro : Overlay()
    data object Settings : Overlay()
    data object Diagnostics : Overlay()
}
