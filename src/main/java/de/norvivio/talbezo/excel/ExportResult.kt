/*
 * Holds whether an export succeeded, together with a message string.
 */
package de.norvivio.talbezo.excel

data class ExportResult(val success: Boolean, val message: String)
