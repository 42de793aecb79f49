/*
 * Serializable result where absent fields decode as success false and projectId null.
 */
package de.norvivio.talbezo.firestore

import kotlinx.serialization.Serializable

@Serializable
data class DeleteProjectResponse(
    val success: Boolean = false,
    val projectId: String? = null
)
