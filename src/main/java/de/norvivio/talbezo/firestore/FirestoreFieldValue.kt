/*
 * Serializable field value that carries only an optional string, which is null when the key is
 * missing.
 */
package de.norvivio.talbezo.firestore

import kotlinx.serialization.Serializable

@Serializable
data class FirestoreFieldValue(val stringValue: String? = null)
