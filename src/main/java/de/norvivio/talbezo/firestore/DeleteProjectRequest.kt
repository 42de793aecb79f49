/*
 * Serializable holder of a single project id, which has no default, so decoding requires the
 * field.
 */
package de.norvivio.talbezo.firestore

import kotlinx.serialization.Serializable

@Serializable
data class DeleteProjectRequest(
    val projectId: String
)
