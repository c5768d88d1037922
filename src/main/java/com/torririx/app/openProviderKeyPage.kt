package com.torririx.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.torririx.app.data.ProviderKind

/** Opens the provider's API-key URL. */
fun openProviderKeyPage(context: Context, provider: ProviderKind): () -> Unit =
  {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(provider.apiKeyUrl)))
  }
