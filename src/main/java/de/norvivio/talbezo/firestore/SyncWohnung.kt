package de.norvivio.talbezo.firestore

import kotlinx.serialization.Serializable

/**
 * Eine Wohnung für die Synchronisation mit Firestore.
 *
 * @property id         Firestore-Dokument-ID
 * @property projectId  ID des übergeordneten Projekts
 * @property anrede     Anrede des Mieters oder null
 * @property vorname    Vorname des Mieters
 * @property nachname   Nachname des Mieters
 */
@Serializable
data class SyncWohnung(
    val id: String,
    val projectId: String,
    val nachWohnung: String,
    val nummerGeschoss: String,
    val wohnungMieter: String,
    val anrede: String? = null,
    val vorname: String? = null,
    val nachname: String? = null,
    val typTelefon: String? = null
)
