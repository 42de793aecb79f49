/*
 * Holds a sync result; missing fields decode as failure with no projectId.
 */
package de.norvivio.talbezo.firestore

import kotlinx.serialization.Serializable

@Serializable
data class SyncResponse(
    val success: Boolean = false,
    val projectId: String? = null
)
