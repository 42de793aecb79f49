/*
 * Serializable wrapper around one optional FirestoreDoc, left null when absent.
 */
package de.norvivio.talbezo.firestore

import kotlinx.serialization.Serializable

@Serializable
data class RunQueryItem(val document: FirestoreDoc? = null)
