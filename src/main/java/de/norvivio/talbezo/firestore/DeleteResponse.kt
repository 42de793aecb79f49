package de.norvivio.talbezo.firestore

import kotlinx.serialization.Serializable

/** Private serialisation model for a delete response. */
@Serializable
private data class DeleteResponse(
    val success: Boolean = false,
    val appointmentId: String? = null
)
