/*
 * Serializable wrapper around one optional error detail, which is null when absent.
 */
package de.norvivio.talbezo.auth

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val error: ErrorDetail? = null,
)
