/*
 * Serializable holder of a single appointment id, which has no default, so decoding requires the
 * field.
 */
package de.norvivio.talbezo.firestore

import kotlinx.serialization.Serializable

@Serializable
data class DeleteRequest(
    val appointmentId: String
)
