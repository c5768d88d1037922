/*
 * Suspends until CloudAccount.pollWake delivers its next element, then returns.
 */
package com.torririx.app.data

public suspend fun awaitPollWake() {
    // Wait for the next poll wake-up.
    CloudAccount.pollWake.receive()
}
