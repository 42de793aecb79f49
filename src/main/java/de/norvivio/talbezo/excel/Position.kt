/*
 * Immutable value record tied to a project through projectId; five Double fields are nullable, and
 * kopplung and teilhaber default to null when omitted.
 */
package de.norvivio.talbezo.excel

data class Position(
    val id: Long,
    val projectId: Long,
    val wohnungId: Long,
    val position: Double,
    val stueckzahl: Double,
    val raum: String,
    val beschreibung: String,
    val anschlag: String,
    val typ: String,
    val innenBreite: Double?,
    val innenHoehe: Double?,
    val verbrLinks: Double?,
    val verbrOben: Double?,
    val verbrRechts: Double?,
    val kopplung: String? = null,
    val teilhaber: String? = null,
)
