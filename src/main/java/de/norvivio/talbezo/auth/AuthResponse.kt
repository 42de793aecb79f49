package de.norvivio.talbezo.auth

import kotlinx.serialization.Serializable

/**
 * Answer of sign-in and sign-up; every field defaults to null, so a partial answer still decodes.
 */
@Serializable
data class AuthResponse(
    val idToken: String? = null,
    val email: String? = null,
    val refreshToken: String? = null,
    val localId: String? = null,
)
