/*
 * Serializable response mapping string keys to PhotoEntry values; a missing photos field decodes
 * as an empty map.
 */
package de.norvivio.talbezo.firestore

import kotlinx.serialization.Serializable

@Serializable
data class GetWohnungPhotosResponse(val photos: Map<String, PhotoEntry> = emptyMap())
