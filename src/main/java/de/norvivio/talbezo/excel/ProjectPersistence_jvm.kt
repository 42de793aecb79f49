package de.norvivio.talbezo.excel

import de.norvivio.talbezo.db.deleteProjectFromDb
import de.norvivio.talbezo.db.loadProjectDataFromDb
import de.norvivio.talbezo.db.loadProjectsFromDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * These run each blocking database call on Dispatchers.IO, so callers can suspend without
 * blocking the calling thread.
 */
suspend fun loadProjects(): List<Project> =
    withContext(Dispatchers.IO) { loadProjectsFromDb() }

suspend fun loadProjectData(projectId: Long): ExcelReadResult? =
    withContext(Dispatchers.IO) { loadProjectDataFromDb(projectId) }

/**
 * Returns whatever deleteProjectFromDb returns, because the return type is inferred.
 */
suspend fun deleteProject(projectId: Long) =
    withContext(Dispatchers.IO) { deleteProjectFromDb(projectId) }
