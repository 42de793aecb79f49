package de.norvivio.talbezo.firestore

import kotlinx.serialization.Serializable

/**
 * Response to a project save.
 *
 * @property success   true when the save succeeded
 * @property docId     The Firestore document ID
 */
@Serializable
data class SaveProjectResponse(
    val success: Boolean = false,
    val docId: String? = null,
)
