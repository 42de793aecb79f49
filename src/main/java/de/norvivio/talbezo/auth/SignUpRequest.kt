/*
 * Has fields identical to SignInRequest; SerialName pins the returnSecureToken JSON key even if
 * the property is renamed.
 */
package de.norvivio.talbezo.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SignUpRequest(
	val email: String,
	val password: String,
	@SerialName("returnSecureToken")
	val returnSecureToken: Boolean = true,
)
