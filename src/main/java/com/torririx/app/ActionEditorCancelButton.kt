/*
 * Composable Cancel text button whose click handler is the supplied onCancel itself, with no extra
 * logic.
 */
package com.torririx.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class ActionEditorCancelButton(
    private val onCancel: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onCancel, content = { Text("Cancel") })
    }
}
