/*
 * Serializable record of one position, tied to a project and a wohnungId by its IDs, with count,
 * room, description, anschlag, typ and optional dimensions.
 */
package de.norvivio.talbezo.firestore

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer, and because the nullable fields default to null,
 * input that omits them still decodes.
 */
@Serializable
data class CloudPosition(
    val id: String,
    val projectId: String,
    val wohnungId: String,
    val position: Double,
    val stueckzahl: Double,
    val raum: String,
    val beschreibung: String,
    val anschlag: String,
    val typ: String,
    val innenBreite: Double? = null,
    val innenHoehe: Double? = null,
    val verbrLinks: Double? = null,
    val verbrOben: Double? = null,
    val verbrRechts: Double? = null,
    val kopplung: String? = null,
    val teilhaber: String? = null,
)
