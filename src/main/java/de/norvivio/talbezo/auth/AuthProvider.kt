/*
 * Provides one lazily created AuthRepository, shared by every caller.
 */
package de.norvivio.talbezo.auth

object AuthProvider {
    val authRepository: AuthRepository by lazy { AuthRepository() }
}
