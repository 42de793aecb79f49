/*
 * Serializable record of before, after and PDF URL lists plus a string-keyed FensterPhotoEntry
 * map; each absent field decodes as empty.
 */
package de.norvivio.talbezo.firestore

import kotlinx.serialization.Serializable

@Serializable
data class PhotoEntry(
    val urlsBefore: List<String> = emptyList(),
    val urlsAfter: List<String> = emptyList(),
    val urlsPdfs: List<String> = emptyList(),
    val fenster: Map<String, FensterPhotoEntry> = emptyMap(),
)
