/*
 * Serializable response wrapping a list of project payloads; a missing projects field decodes to
 * an empty list.
 */
package de.norvivio.talbezo.firestore

import kotlinx.serialization.Serializable

@Serializable
data class LoadProjectsResponse(
    val projects: List<CloudProjectPayload> = emptyList(),
)
