/*
 * STAND-IN for Google sign-in (a sign-in service, not rebuilt here). It signs in the account that
 * the system property "torririx.google.account" names (default "user@example.com"), or the typed
 * email, and hands back a token that the cloud-api stand-in (stubs/server) exchanges for a session.
 * No Google server is called.
 */
package com.torririx.app.data

import android.content.Context

data class NativeGoogleSession(val token: String, val email: String)

object NativeGoogleSignIn {
    suspend fun authenticate(context: Context): NativeGoogleSession =
        session(System.getProperty("torririx.google.account") ?: "user@example.com")

    suspend fun signInWithEmail(email: String, password: String): NativeGoogleSession {
        val clean = email.trim()
        require(clean.contains('@') && password.isNotBlank()) { "Enter your email and password." }
        return session(clean)
    }

    suspend fun signOut() = Unit

    private fun session(email: String) = NativeGoogleSession("google-standin:$email", email)
}
