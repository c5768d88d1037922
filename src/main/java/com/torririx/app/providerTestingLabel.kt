package com.torririx.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.material3.Text

/** The Save button's label: "Testing…" while a key is being validated, otherwise "Save". */
fun providerTestingLabel(testing: MutableState<Boolean>): @Composable RowScope.() -> Unit =
  { Text(if (testing.value) "Testing\u2026" else "Save") }
