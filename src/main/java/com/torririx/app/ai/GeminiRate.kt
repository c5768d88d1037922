/*
 * Keeps send timestamps in a deque shared by record and lastMinute, both synchronized on the
 * object. Each call first drops stamps older than sixty seconds, so the size counts recent sends.
 */
package com.torririx.app.ai

/**
 * Counts requests sent to Gemini in the last sliding minute, so a 429 can say
 * concretely "you've sent N in the last minute". Plain in-process: this counts
 * calls TorriRix makes.
 */
object GeminiRate {
    private val stamps = ArrayDeque<Long>()

    @Synchronized
    fun record() {
        val now = System.currentTimeMillis()
        stamps.addLast(now)
        // Stamps arrive in time order, so pruning can stop at the first recent entry.
        while (stamps.isNotEmpty() && now - stamps.first() > 60_000) stamps.removeFirst()
    }

    @Synchronized
    fun lastMinute(): Int {
        val now = System.currentTimeMillis()
        while (stamps.isNotEmpty() && now - stamps.first() > 60_000) stamps.removeFirst()
        return stamps.size
    }
}
