package de.norvivio.talbezo.auth

/**
 * The signed-in account; refreshToken is null when the server sent none.
 */
data class AuthUser(
    val uid: String,
    val email: String?,
    val idToken: String,
    val refreshToken: String?,
)
