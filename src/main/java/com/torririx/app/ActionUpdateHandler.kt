package com.torririx.app

import androidx.compose.runtime.MutableState
import com.torririx.app.data.Action
import kotlinx.coroutines.CoroutineScope

internal class ActionUpdateHandler(
    private val actionsState: MutableState<List<Action>>,
    private val scope: CoroutineScope,
    private val overlayState: MutableState<Overlay>,
) : (Action) -> Unit {
    // Replaces an existing action with the same id, or appends a new one, then closes the overlay.
    override fun invoke(updated: Action) {
        // Reading the value once keeps the check and the rebuild on the same list.
        val current = actionsState.value
        // An id not yet in the list is appended at the end; if several entries share the id, all
        // are replaced.
        val list = if (current.any { it.id == updated.id }) {
            current.map { if (it.id == updated.id) updated else it }
        } else {
            current + updated
        }
        persist(scope, list) { actionsState.value = it }
        overlayState.value = Overlay.None
    }
}
