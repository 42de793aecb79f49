/*
 * Bundles a project's id and sheet name with its wohnungen, positionen and appointments lists for
 * kotlinx serialization.
 */
package de.norvivio.talbezo.firestore

import kotlinx.serialization.Serializable

@Serializable
data class CloudProjectPayload(
    val projectId: String,
    val sheetName: String,
    val wohnungen: List<CloudWohnung>,
    val positionen: List<CloudPosition>,
    val appointments: List<CloudAppointment>,
)
