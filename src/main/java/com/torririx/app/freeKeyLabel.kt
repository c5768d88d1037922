package com.torririx.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label for the get-a-key button; mentions when the key is free. */
fun freeKeyLabel(freeKey: Boolean): @Composable RowScope.() -> Unit =
  { Text(if (freeKey) "Get a free key \u2197" else "Get a key \u2197") }
