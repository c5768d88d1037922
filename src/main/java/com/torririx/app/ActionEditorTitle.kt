package com.torririx.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.Text

// --- Header --------------------------------------------------------------
internal class ActionEditorTitle(
    private val isEditing: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // isEditing alone picks the title: true shows "Edit action", false "New action".
        Text(if (isEditing) "Edit action" else "New action", fontWeight = FontWeight.SemiBold)
    }
}
