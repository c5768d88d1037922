package com.torririx.app.ai

/**
 * The result of a failed Gemini interaction, as the in-IME loop should act on
 * it.
 */
sealed class GeminiOutcome {
    /** Transient, recoverable: retry automatically after [afterMs]. */
    data class Retry(val afterMs: Long) : GeminiOutcome()

    /** Stop immediately and show the user this actionable, human message. */
    data class Fail(val message: String) : GeminiOutcome()
}
