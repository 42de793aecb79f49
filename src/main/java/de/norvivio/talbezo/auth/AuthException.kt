/*
 * Exception type carrying a message for failed authentication operations.
 */
package de.norvivio.talbezo.auth

class AuthException(message: String) : Exception(message)
