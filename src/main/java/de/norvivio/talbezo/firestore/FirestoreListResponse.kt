/*
 * Decodable list result; a missing documents field yields null, not an empty list.
 */
package de.norvivio.talbezo.firestore

import kotlinx.serialization.Serializable

@Serializable
data class FirestoreListResponse(val documents: List<FirestoreDoc>? = null)
