package de.norvivio.talbezo.firestore

/**
 * Before/after photo URLs.
 * [urlsBefore] — photos taken before.
 * [urlsAfter]  — photos taken after.
 */
data class FensterPhotos(
    val urlsBefore: List<String>,
    val urlsAfter: List<String>
) {
    /**
     * True if either list holds a URL; false only when both are empty.
     */
    val hasAny: Boolean get() = urlsBefore.isNotEmpty() || urlsAfter.isNotEmpty()
}
