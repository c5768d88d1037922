/*
 * Composes the app's root screen: an onboarding gate first, then a three-tab scaffold with overlay
 * screens drawn on top. Local state holds the current tab, the overlay, the shown action list and
 * the licence flag, all seeded from Store and read from it again on resume and whenever the cloud
 * account revision changes. Edits from the actions tab and the editor go through persist, which
 * writes the Store, updates the shown list and pushes to the cloud only when signed in. Overlays
 * are drawn after the Scaffold inside one Box, so they paint over it, and the navigation bar hides
 * while any overlay other than None is set.
 */
package com.torririx.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.torririx.app.data.Action
import com.torririx.app.data.CloudAccount
import com.torririx.app.data.Store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun MainActivityContent() {
    // Read from Store once, at first composition; only onFinish flips it afterwards.
    var hasOnboarded by remember { mutableStateOf(Store.hasOnboarded()) }
    var tab by remember { mutableStateOf(Tab.Home) }
    var overlay by remember { mutableStateOf<Overlay>(Overlay.None) }
    // Remembered copy of the stored list, so later Store changes appear only when a setter,
    // refreshAccount or the resume pull assigns it again.
    var prompts by remember { mutableStateOf(Store.actions) }
    var cloudLicense by remember { mutableStateOf(Store.cloudLicenseActive()) }
    val scope = rememberCoroutineScope()

    // The early return skips the lifecycle observer and revision effect until onboarding ends.
    // onFinish reads the list and licence from the Store again, because the values remembered at
    // first composition may be stale by then.
    if (!hasOnboarded) {
        OnboardingScreen(
            onFinish = {
                Store.setOnboarded()
                hasOnboarded = true
                refreshAccount(prompts = { prompts = it }, license = { cloudLicense = it })
            },
        )
        return
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer is re-registered if the owner changes, and
    // onDispose removes it when this content leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && Store.isSignedIn()) {
                // Refreshes the license before pulling prompts. A pull that changed nothing leaves
                // the shown list unchanged.
                scope.launch {
                    // refresh suspends before the licence is read, so the flag reflects the
                    // refreshed account.
                    CloudAccount.refresh()
                    cloudLicense = Store.cloudLicenseActive()
                    // pullPrompts saves the merged list itself; the stored list is then shown.
                    if (CloudAccount.pullPrompts()) prompts = Store.actions
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // A pull or sync that lands elsewhere (resumeSignIn's sync among them) bumps the account
    // revision; the shown list and licence flag are then read from the Store again.
    val accountRevision by CloudAccount.accountRevision.collectAsState()
    // Runs once when this point is first composed and again for each new revision value.
    LaunchedEffect(accountRevision) { refreshAccount(prompts = { prompts = it }, license = { cloudLicense = it }) }

    Box(Modifier.fillMaxSize()) {
        Scaffold(
            containerColor = Canvas,
            bottomBar = {
                // The navigation bar is hidden while an overlay screen is shown.
                if (overlay is Overlay.None) {
                    NavigationBar(containerColor = Surface) {
                        NavigationBarItem(
                            selected = tab == Tab.Home,
                            onClick = { tab = Tab.Home },
                            icon = { Icon(Icons.Filled.Call, null) },
                            label = { Text("Call") },
                        )
                        NavigationBarItem(
                            selected = tab == Tab.Prompts,
                            onClick = { tab = Tab.Prompts },
                            icon = { Icon(Icons.Filled.Mic, null) },
                            label = { Text("Actions") },
                        )
                        NavigationBarItem(
                            selected = tab == Tab.Account,
                            onClick = { tab = Tab.Account },
                            icon = { Icon(Icons.Filled.Person, null) },
                            label = { Text("Account") },
                        )
                    }
                }
            },
        ) { inner ->
            Box(Modifier.fillMaxSize().padding(inner)) {
                when (tab) {
                    Tab.Home -> HomeScreen()
                    Tab.Prompts -> {
                        // Looked up on each composition of this tab; its methods are used only
                        // after isInitialized returns true.
                        val mgr = PromptConfigurationManager.getInstance()
                        ActionsScreen(
                            prompts = prompts,
                            cloudLicense = cloudLicense,
                            onEdit = { overlay = Overlay.Edit(it) },
                            onNewPrompt = { overlay = Overlay.Edit(Action.blank()) },
                            onToggle = { id, enabled ->
                                val prev = prompts.firstOrNull { it.id == id }?.enabled == true
                                val next = prompts.map { p ->
                                    if (p.id == id) p.copy(enabled = enabled) else p
                                }
                                persist(scope, next) { prompts = it }
                                if (mgr.isInitialized()) {
                                    // Enabling marks just that id as configured, while disabling
                                    // invalidates the whole configuration.
                                    if (enabled) mgr.markPromptConfigured(id) else mgr.invalidatePromptConfiguration()
                                }
                                Store.logEvent(
                                    "toggle",
                                    "id=$id",
                                    "enabled=$enabled",
                                    "previous=$prev",
                                )
                            },
                            onUpgrade = { overlay = Overlay.Pro },
                        )
                    }
                    Tab.Account -> AccountScreen(
                        onOpenPro = { overlay = Overlay.Pro },
                        onOpenDiagnostics = { overlay = Overlay.Diagnostics },
                    )
                }
            }
        }

        // Binding the overlay to o lets the Edit branch read o.action through a smart cast.
        when (val o = overlay) {
            is Overlay.Edit -> ActionEditorScreen(
                initial = o.action,
                isEditing = prompts.any { it.id == o.action.id },
                onSave = { action ->
                    val next = Store.actions.map {
                        if (it.id == action.id) action else it
                    }.toMutableList()
                    if (Store.actions.none { it.id == action.id }) next.add(action)
                    persist(scope, next) { prompts = it }
                    overlay = Overlay.None
                },
                onDelete = {
                    persist(scope, prompts.filter { it.id != o.action.id }) { prompts = it }
                    overlay = Overlay.None
                },
                onCancel = { overlay = Overlay.None },
            )
            is Overlay.Pro -> ProScreen(
                onClose = { overlay = Overlay.None },
                onActivated = {
                    cloudLicense = true
                    overlay = Overlay.None
                },
            )
            is Overlay.Diagnostics -> DiagnosticsScreen(onClose = { overlay = Overlay.None })
            // These overlays draw nothing here.
            Overlay.None, Overlay.Settings -> Unit
        }
    }
}

// Saves the actions locally and pushes them to the cloud when signed in.
internal fun persist(
    scope: CoroutineScope,
    next: List<Action>,
    updateLocal: (List<Action>) -> Unit,
) {
    // The Store is written and the shown list updated before the push starts, so the UI reflects
    // the change even when signed out or when the push fails.
    Store.saveActions(next)
    updateLocal(next)
    // The push runs on the caller's scope, so it is cancelled if that scope is cancelled, such as
    // when the composition leaves.
    if (Store.isSignedIn()) scope.launch { CloudAccount.pushPrompts() }
}

/**
 * Passes the current Store values to the two setters; it makes no network call.
 */
internal fun refreshAccount(
    prompts: (List<Action>) -> Unit,
    license: (Boolean) -> Unit,
) {
    prompts(Store.actions)
    license(Store.cloudLicenseActive())
}

/**
 * Bottom-bar tabs; Prompts is shown with the label Actions.
 */
enum class Tab { Home, Prompts, Account }

/**
 * Dark background colours for the Scaffold container and the navigation bar.
 */
val Canvas = Color(0xFF0D0E14)
val Surface = Color(0xFF1A1B26)
