/*
 * Acknowledges the sign-in, then syncs only while that token is still the stored session.
 */
package com.torririx.app.data

public suspend fun acknowledgeSignInThenSync(deviceCode: String, deviceId: String, token: String) {
    CloudAccount.acknowledgeSignIn(deviceCode, deviceId, token)
    // The session changed while acknowledging; don't sync against it.
    if (Store.appToken() != token) return
    CloudAccount.syncAccount()
}
