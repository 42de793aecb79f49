package de.norvivio.talbezo.firestore

import kotlinx.serialization.Serializable

/**
 * Answer of the listTeamsHttp callable; a body without result decodes to null.
 */
@Serializable
data class CallableResponse(val result: List<CallableTeam>? = null)
