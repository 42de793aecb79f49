package de.norvivio.talbezo.firestore

import kotlinx.serialization.Serializable

/**
 * One team in the callable's answer; absent fields decode as empty strings.
 */
@Serializable
data class CallableTeam(
    val id: String = "",
    val email: String = "",
    val teamName: String = "",
)
