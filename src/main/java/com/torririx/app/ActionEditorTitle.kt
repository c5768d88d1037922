package com.torririx.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.Text

// --- Header --------------------------------------------------------------
internal class ActionEditorTitle(
    private val canDelete: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // canDelete alone picks the title: true shows "Edit action", false "New action".
        Text(if (canDelete) "Edit action" else "New action", fontWeight = FontWeight.SemiBold)
    }
}
