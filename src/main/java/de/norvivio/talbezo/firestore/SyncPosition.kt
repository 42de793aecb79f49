/*
 * Holds one position record as serializable data, with required identifiers, text fields and
 * numbers, plus optional dimension and linkage fields that default to null.
 */
package de.norvivio.talbezo.firestore

import kotlinx.serialization.Serializable

/**
 * The generated serializer fails on input that lacks any property without a default, while the
 * nullable properties defaulting to null may be left out.
 */
@Serializable
data class SyncPosition(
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
