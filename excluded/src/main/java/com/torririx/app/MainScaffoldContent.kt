/*
 * Renders the main scaffold's body by picking a screen from the current tab and wiring each
 * screen's callbacks to state holders owned by the caller. Callbacks never draw anything
 * themselves: they switch the tab, open an overlay (assistant, edit or about), or build a new
 * action list and pass it with the scope to persist.
 */
package com.torririx.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.torririx.app.data.Action
import kotlinx.coroutines.CoroutineScope

@Composable
fun MainScaffoldContent(
    padding: PaddingValues,
    tabState: MutableState<Tab>,
    actionsState: MutableState<List<Action>>,
    activatedState: MutableState<Boolean>,
    overlayState: MutableState<Overlay>,
    scope: CoroutineScope
) {
    // Padding is applied before fillMaxSize, so the screen fills only the space left inside the
    // scaffold padding.
    Box(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
    ) {
        // Toggles rebuild the list by id. With ids 1 and 2, turning 2 off copies only that entry
        // with enabled = false and keeps the order. An unknown id yields an unchanged list that is
        // still persisted.
        when (tabState.value) {
            // Home's and Account's onActivate both open the assistant overlay.
            Tab.Home -> HomeScreen(
                actions = actionsState.value,
                activated = activatedState.value,
                onOpenAssistant = { overlayState.value = Overlay.Assistant(null) },
                onShowAccount = { tabState.value = Tab.Account },
                onAddAction = { overlayState.value = Overlay.Edit(Action()) },
                onEditAction = { overlayState.value = Overlay.Edit(it) },
                onToggleAction = { a, e ->
                    val list = actionsState.value.map { if (it.id == a.id) it.copy(enabled = e) else it }
                    persist(scope, actionsState, list)
                },
                onActivate = { overlayState.value = Overlay.Assistant(null) }
            )
            // Removal drops every entry sharing the action's id.
            Tab.Actions -> ActionsScreen(
                actions = actionsState.value,
                onAddAction = { overlayState.value = Overlay.Edit(Action()) },
                onEditAction = { overlayState.value = Overlay.Edit(it) },
                onRemoveAction = { a -> persist(scope, actionsState, actionsState.value.filter { it.id != a.id }) },
                onToggleAction = { a, e ->
                    val list = actionsState.value.map { if (it.id == a.id) it.copy(enabled = e) else it }
                    persist(scope, actionsState, list)
                }
            )
            // Sign-out sets the holders directly instead of calling persist, and leaves tab and
            // overlay as they are. Any tab not listed draws nothing.
            Tab.Account -> AccountScreen(
                activated = activatedState.value,
                onActivate = { overlayState.value = Overlay.Assistant(null) },
                onShowAbout = { overlayState.value = Overlay.About },
                onSignOut = {
                    actionsState.value = emptyList()
                    activatedState.value = false
                }
            )
            else -> {}
        }
    }
}
