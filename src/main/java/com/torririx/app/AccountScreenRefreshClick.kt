/*
 * Click handler that launches a coroutine in the given scope, suspends on CloudAccount.refresh,
 * then copies the account into the screen's signedIn and email state through syncAccountState.
 */
package com.torririx.app

import androidx.compose.runtime.MutableState
import com.torririx.app.data.CloudAccount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Refreshes the cloud account, then syncs the screen's state.
internal class AccountScreenRefreshClick(
    private val scope: CoroutineScope,
    private val onChanged: () -> Unit,
    private val signedIn: MutableState<Boolean>,
    private val email: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            CloudAccount.refresh()
            // Runs only after refresh returns, so the sync sees its result; if refresh throws, the
            // sync is skipped.
            syncAccountState(onChanged, signedIn, email)
        }
    }
}
