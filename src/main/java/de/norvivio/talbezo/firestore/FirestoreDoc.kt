/*
 * Serializable document holding an optional name and a map of named field values, each null when
 * absent.
 */
package de.norvivio.talbezo.firestore

import kotlinx.serialization.Serializable

@Serializable
data class FirestoreDoc(val name: String? = null, val fields: Map<String, FirestoreFieldValue>? = null)
