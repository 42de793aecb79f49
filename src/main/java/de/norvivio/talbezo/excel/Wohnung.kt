package de.norvivio.talbezo.excel

/**
 * A flat of the building; the tenant's contact fields are null when the sheet leaves them empty.
 */
data class Wohnung(
    val id: Long,
    val projectId: Long,
    val nachWohnung: String,
    val nummerGeschoss: String,
    val wohnungMieter: String,
    val anrede: String?,
    val vorname: String?,
    val nachname: String?,
    val typTelefon: String?,
)
