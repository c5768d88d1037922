/*
 * Holds one user-defined rewrite action: its trigger, instructions and provider id, with defaults
 * that give each new action a random UUID id and leave it enabled.
 */
package com.torririx.app.data

import java.util.UUID

import kotlinx.serialization.Serializable

@Serializable
data class Action(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "New action",
    val trigger: String = "",
    val prompt: String = "",
    val providerId: String = ProviderKind.TORRIRIX.id,
    val model: String = "",
    val enabled: Boolean = true,
) {
    /**
     * Worked out from providerId on every read, with no stored field, so only the id string is
     * saved.
     */
    val provider: ProviderKind get() = ProviderKind.from(providerId)

    /**
     * Checks name, then trigger, then prompt, and returns the message for the first blank one;
     * null means the action is valid, and model may stay empty.
     */
    fun validationError(): String? = when {
        name.isBlank() -> "Give this action a name."
        trigger.isBlank() -> "Add the trigger you will type after your text."
        prompt.isBlank() -> "Add instructions for the rewrite."
        else -> null
    }

    companion object {
        const val DEFAULT_TRIGGER = "cg"

        /** A new action with every field at its default, for the editor to fill in. */
        fun blank() = Action()

        fun starter() = Action(
            name = "Fix grammar",
            trigger = DEFAULT_TRIGGER,
            prompt = "Fix spelling and grammar. Preserve the original meaning, tone, and language.",
        )
    }
}
