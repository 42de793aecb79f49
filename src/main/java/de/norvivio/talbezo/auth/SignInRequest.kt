/*
 * Holds an email and password as a kotlinx.serialization body; returnSecureToken is true unless
 * the caller sets it.
 */
package de.norvivio.talbezo.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SignInRequest(
	val email: String,
	val password: String,
	@SerialName("returnSecureToken")
	val returnSecureToken: Boolean = true,
)
