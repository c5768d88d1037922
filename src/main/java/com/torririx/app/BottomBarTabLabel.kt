/*
 * Renders a bottom-bar tab label as 11 sp semibold text.
 */
package com.torririx.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private class BottomBarTabLabel(private val label: String) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // Only size and weight are set, so color comes from the surrounding theme and Text defaults.
    Text(
            text = label,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
  }
}
