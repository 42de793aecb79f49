package de.norvivio.talbezo.excel

import de.norvivio.talbezo.db.deleteAppointmentFromDb
import de.norvivio.talbezo.db.loadAppointmentsFromDb
import de.norvivio.talbezo.db.saveAppointmentToDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns all appointment assignments for the project.
 * Runs on Dispatchers.IO.
 */
suspend fun loadAppointments(projectId: Long): List<AppointmentAssignment> = withContext(Dispatchers.IO) {
    // Database access runs off the caller's thread, so these functions can be called from UI
    // coroutines.
    loadAppointmentsFromDb(projectId)
}

/**
 * Saves an appointment assignment.
 * Runs on Dispatchers.IO.
 */
suspend fun saveAppointment(projectId: Long, assignment: AppointmentAssignment): Unit = withContext(Dispatchers.IO) {
    saveAppointmentToDb(projectId, assignment)
}

/**
 * Deletes an appointment assignment. Runs on Dispatchers.IO.
 */
suspend fun deleteAppointment(projectId: Long, assignment: AppointmentAssignment): Unit = withContext(Dispatchers.IO) {
    // The assignment is passed whole, so the database code decides which of its fields identify
    // the row to delete.
    deleteAppointmentFromDb(projectId, assignment)
}
