/*
 * Holds one Project with its Wohnung and Position lists, plus a message string, in read-only
 * properties.
 */
package de.norvivio.talbezo.excel

data class ExcelReadResult(
    val project: Project,
    val wohnungen: List<Wohnung>,
    val positionen: List<Position>,
    val message: String
)
