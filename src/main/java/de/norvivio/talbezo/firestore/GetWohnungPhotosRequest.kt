/*
 * Serializable body with a required appointmentIds list; having no default, decoding fails when it
 * is absent.
 */
package de.norvivio.talbezo.firestore

import kotlinx.serialization.Serializable

@Serializable
data class GetWohnungPhotosRequest(val appointmentIds: List<String>)
