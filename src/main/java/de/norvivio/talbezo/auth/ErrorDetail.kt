/*
 * Serializable error detail whose message, domain and reason each default to null when absent.
 */
package de.norvivio.talbezo.auth

import kotlinx.serialization.Serializable

@Serializable
data class ErrorDetail(
    val message: String? = null,
    val domain: String? = null,
    val reason: String? = null,
)
