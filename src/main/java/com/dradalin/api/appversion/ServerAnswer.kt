/*
 * Holds the last accepted server answer. Only the blocking form carries meta, which later fills
 * the published status fields.
 */
package com.dradalin.api.appversion

import kotlinx.serialization.json.JsonObject

/**
 * The most recent accepted answer from the server about this app's version: a blocking answer
 * with its meta object, or a non-blocking one. A later non-blocking answer replaces an earlier
 * blocking one.
 */
internal sealed interface ServerAnswer {
  data class Unsupported(
    val meta: JsonObject?,
  ) : ServerAnswer

  data object Supported : ServerAnswer
}
