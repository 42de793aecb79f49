/*
 * Loads a project's stored data by its id and hands it to the callback.
 */
package de.norvivio.talbezo.ui

import de.norvivio.talbezo.excel.ExcelReadResult
import de.norvivio.talbezo.excel.Project
import de.norvivio.talbezo.excel.loadProjectData

suspend fun importProjectData(
    project: Project,
    onImportSuccess: (result: ExcelReadResult) -> Unit
) {
    val result = loadProjectData(project.id)
    // A null result skips the callback silently.
    if (result != null) {
        onImportSuccess(result)
    }
}
