/*
 * Holds before, after and PDF URL lists plus FensterPhotos by string key, with a check for
 * content.
 */
package de.norvivio.talbezo.firestore

data class WohnungPhotos(
    val urlsBefore:  List<String>,
    val urlsAfter:   List<String>,
    val urlsPdfs:    List<String>               = emptyList(),
    val fensterPhotos: Map<String, FensterPhotos> = emptyMap()
) {
    /**
     * Only the three URL lists are checked, so entries in fensterPhotos alone leave this false.
     */
    val hasAny get() = urlsBefore.isNotEmpty() || urlsAfter.isNotEmpty() || urlsPdfs.isNotEmpty()
}
