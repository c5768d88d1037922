package com.torririx.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

private class ActionEditorCancelButton(
    private val onCancel: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Tapping runs onCancel directly, with no confirmation and no reset of the form's state.
        TextButton(onCancel, content = ComposableSingletonsMainActivityKt.INSTANCE.getLambda14())
    }
}
