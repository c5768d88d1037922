/*
 * Draws a bottom-bar tab icon at 22 dp and uses the tab label as its content description for
 * accessibility services.
 */
package com.torririx.app

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

private class BottomBarTabIcon(private val icon: ImageVector, private val label: String) :
    @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Icon(imageVector = icon, contentDescription = label, modifier = Modifier.size(22.dp))
  }
}
