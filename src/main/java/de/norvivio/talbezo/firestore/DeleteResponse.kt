package de.norvivio.talbezo.firestore

import kotlinx.serialization.Serializable

/** Serialisation model for a delete response. */
@Serializable
data class DeleteResponse(
    val success: Boolean = false,
    val appointmentId: String? = null
)
