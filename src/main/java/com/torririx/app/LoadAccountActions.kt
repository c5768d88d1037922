/*
 * Delegates to refreshAccount and passes the actions list and activation flag through
 * unchanged.
 */
package com.torririx.app

import androidx.compose.runtime.MutableState

import com.torririx.app.data.Action

internal fun loadAccountActions(actions: MutableState<List<Action>>, activated: MutableState<Boolean>) {
    refreshAccount(prompts = { actions.value = it }, license = { activated.value = it })
}
