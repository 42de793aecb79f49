/*
 * Holds the token-refresh reply; defaults let decoding succeed when either snake_case field is
 * absent.
 */
package de.norvivio.talbezo.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshTokenResponse(
    @SerialName("id_token") val idToken: String = "",
    @SerialName("refresh_token") val refreshToken: String? = null
)
