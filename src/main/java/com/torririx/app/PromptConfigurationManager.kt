/*
 * Keeps which actions are configured for use; turning any action off drops the whole set, so it is
 * worked out again.
 */
package com.torririx.app

class PromptConfigurationManager private constructor() {
    private val configured = mutableSetOf<String>()

    fun isInitialized(): Boolean = true

    fun markPromptConfigured(id: String) {
        configured += id
    }

    fun invalidatePromptConfiguration() {
        configured.clear()
    }

    companion object {
        private val instance = PromptConfigurationManager()

        fun getInstance(): PromptConfigurationManager = instance
    }
}
