/*
 * Decodes NativeAppSettings so that malformed settings fall back to defaults instead of failing
 * the enclosing decode; encoding and the descriptor delegate unchanged to the generated
 * serializer.
 */
package com.dradalin.api.network.model.environment

import com.dradalin.api.log.ClerkLogger
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

internal object NativeAppSettingsOrDefaultSerializer : KSerializer<NativeAppSettings> {
  private val generated = NativeAppSettings.serializer()

  override val descriptor: SerialDescriptor = generated.descriptor

  override fun serialize(encoder: Encoder, value: NativeAppSettings) {
    generated.serialize(encoder, value)
  }

  override fun deserialize(decoder: Decoder): NativeAppSettings {
    // Non-JSON decoders get plain generated decoding, with no fallback.
    val jsonDecoder = decoder as? JsonDecoder ?: return generated.deserialize(decoder)
    // The whole value is consumed first, so a failed parse still leaves the outer decoder past it.
    val element = jsonDecoder.decodeJsonElement()
    return try {
      jsonDecoder.json.decodeFromJsonElement(generated, element)
    } catch (error: SerializationException) {
      ClerkLogger.w("Ignoring unreadable native app settings: ${error.message}")
      NativeAppSettings()
    }
  }
}
