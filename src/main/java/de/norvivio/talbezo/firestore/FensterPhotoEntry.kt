package de.norvivio.talbezo.firestore

import kotlinx.serialization.Serializable

/**
 * Private serialisation model for a set of before/after photo URLs.
 */
@Serializable
private data class FensterPhotoEntry(
    val urlsBefore: List<String> = emptyList(),
    val urlsAfter: List<String> = emptyList()
)
