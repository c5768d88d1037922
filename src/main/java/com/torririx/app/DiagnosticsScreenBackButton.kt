/*
 * Back button for the diagnostics screen: an icon button with a back arrow that calls onBack when
 * tapped.
 */
package com.torririx.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class DiagnosticsScreenBackButton(private val onBack: () -> Unit) :
    @Composable () -> Unit {
  @Composable
  override fun invoke() {
    IconButton(onClick = onBack) {
      // The string "Back" is the icon's content description, which accessibility services read
      // aloud.
      Icon(
          Icons.Default.ArrowBack,
          "Back",
      )
    }
  }
}
