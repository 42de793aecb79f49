package de.norvivio.talbezo.firestore

import kotlinx.serialization.Serializable

/**
 * Serialisation model for a set of before/after photo URLs.
 */
@Serializable
data class FensterPhotoEntry(
    val urlsBefore: List<String> = emptyList(),
    val urlsAfter: List<String> = emptyList()
)
