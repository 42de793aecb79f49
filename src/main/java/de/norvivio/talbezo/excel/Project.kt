/*
 * Immutable pairing of a project id with its sheet name, compared by value.
 */
package de.norvivio.talbezo.excel

data class Project(
    val id: Long,
    val sheetName: String,
)
