/*
 * Deletes an appointment locally, then, if a repository and an ID token are available, deletes its
 * cloud copy and uploads the whole project again. Progress and outcome are reported through the
 * shared Compose state. The local delete happens first, so an early return still leaves it in
 * effect. The cloud ID is built from the matching team's id, with one retry using the email-based
 * ID. isSyncing is true only during the network steps.
 */
package de.norvivio.talbezo.ui

import androidx.compose.runtime.MutableState
import de.norvivio.talbezo.auth.AuthRepository
import de.norvivio.talbezo.excel.AppointmentAssignment
import de.norvivio.talbezo.excel.ExcelReadResult
import de.norvivio.talbezo.excel.deleteAppointment
import de.norvivio.talbezo.firestore.Team
import de.norvivio.talbezo.firestore.buildAppointmentId
import de.norvivio.talbezo.firestore.deleteAppointmentFromFirebase
import de.norvivio.talbezo.firestore.saveTalbezoProjectToCloud

internal suspend fun deleteAndSyncAppointment(
    projectId: Long,
    toRemove: AppointmentAssignment,
    authRepository: AuthRepository?,
    teams: List<Team>,
    result: ExcelReadResult,
    isSyncing: MutableState<Boolean>,
    syncMessage: MutableState<String?>,
    assignments: MutableState<List<AppointmentAssignment>>
) {
    deleteAppointment(projectId, toRemove)
    val repository = authRepository ?: return
    // A freshly refreshed token is preferred; the cached user token is used only when refresh
    // yields null.
    val idToken = repository.refreshIdToken() ?: repository.currentUser.value?.idToken ?: return
    val team = teams.firstOrNull { it.email.trim().equals(toRemove.teamEmail.trim(), ignoreCase = true) }
    val primaryTeamKey = team?.id ?: toRemove.teamEmail
    val appointmentId = buildAppointmentId(projectId, primaryTeamKey, toRemove.wohnungId, toRemove.dateMillis)
    val fallbackAppointmentId = buildAppointmentId(projectId, toRemove.teamEmail, toRemove.wohnungId, toRemove.dateMillis)
    isSyncing.value = true
    try {
        var deleteResult = deleteAppointmentFromFirebase(appointmentId, idToken)
        // With no matching team both IDs use the email and are equal, so no second request is
        // made.
        if (deleteResult.isFailure && appointmentId != fallbackAppointmentId) {
            deleteResult = deleteAppointmentFromFirebase(fallbackAppointmentId, idToken)
        }
        // The message reflects the last delete attempt, so a fallback that succeeded counts.
        val error = deleteResult.exceptionOrNull()
        syncMessage.value = if (error == null) {
            "Appointment deleted from Firebase."
        } else {
            error.message ?: "Delete failed."
        }
        // Speichere Änderungen durch Löschung ebenfalls in der cloud
        saveTalbezoProjectToCloud(result.project, result.wohnungen, result.positionen, assignments.value, idToken)
    } finally {
        // Runs even if a delete or the project upload throws, so the syncing flag never stays set.
        isSyncing.value = false
    }
}
