package com.torririx.app

import androidx.compose.runtime.MutableState
import com.torririx.app.data.Diag

/** Sends the last diagnostic report and marks it as sent. */
fun sendTroubleReport(sent: MutableState<Boolean>): () -> Unit =
  {
    Diag.sendLast()
    sent.value = true
  }
