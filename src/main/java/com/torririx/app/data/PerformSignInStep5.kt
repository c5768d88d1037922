/*
 * Acknowledges the sign-in, throwing first if the token is null, then syncs only while that token
 * is still the stored session.
 */
package com.torririx.app.data

public suspend fun performSignInStep5(deviceCode: String, id: String, token: String?) {
    CloudAccount.acknowledgeSignIn(deviceCode, id, token!!)
    // The session changed while acknowledging; don't sync against it.
    if (Store.appToken() != token) return
    CloudAccount.syncAccount()
}
