/*
 * Error carrying a user-facing message and a flag for whether to report it.
 */
package com.torririx.app.ai

class RewriteException(message: String, val reportable: Boolean = true) : Exception(message)
