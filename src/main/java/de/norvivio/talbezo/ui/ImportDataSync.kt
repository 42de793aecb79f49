/*
 * Two suspend functions first save appointment changes locally, then push them to Firebase and the
 * cloud project store, but only when an auth repository and an id token are available.
 * importDataSync handles a batch of imported assignments and reports the outcome in syncMessage.
 * updateAndSyncAppointment handles one edited appointment and removes its old remote document when
 * the date changed. Both end by uploading the whole project with the current assignments state,
 * and reset isSyncing in finally even if a call throws.
 */
package de.norvivio.talbezo.ui

import androidx.compose.runtime.MutableState
import de.norvivio.talbezo.auth.AuthRepository
import de.norvivio.talbezo.excel.AppointmentAssignment
import de.norvivio.talbezo.excel.ExcelReadResult
import de.norvivio.talbezo.excel.deleteAppointment
import de.norvivio.talbezo.excel.saveAppointment
import de.norvivio.talbezo.firestore.Team
import de.norvivio.talbezo.firestore.buildAppointmentId
import de.norvivio.talbezo.firestore.deleteAppointmentFromFirebase
import de.norvivio.talbezo.firestore.saveTalbezoProjectToCloud
import de.norvivio.talbezo.firestore.syncProjectDataToFirebase

internal suspend fun importDataSync(
    newAssignments: List<AppointmentAssignment>,
    authRepository: AuthRepository?,
    projectId: Long,
    syncMessage: MutableState<String?>,
    result: ExcelReadResult,
    isSyncing: MutableState<Boolean>,
    teams: List<Team>,
    assignments: MutableState<List<AppointmentAssignment>>
) {
    newAssignments.forEach { assignment ->
        saveAppointment(projectId, assignment)
    }
    // Cleared before the auth checks, so without a repository or token the message stays null and
    // only the local save has happened.
    syncMessage.value = null

    val auth = authRepository ?: return
    // A freshly refreshed token is preferred over the cached user token; if both are null the
    // function returns before isSyncing is ever set.
    val idToken = auth.refreshIdToken() ?: auth.currentUser.value?.idToken ?: return

    isSyncing.value = true
    try {
        // Only data referenced by the imported assignments is synced: with assignments for
        // wohnungIds {3, 5}, a wohnung with id 7 and its positionen are left out.
        val assignedWohnungIds = newAssignments.map { it.wohnungId }.toSet()
        val sanitizedWohnungen = result.wohnungen.filter { it.id in assignedWohnungIds }
        val sanitizedPositionen = result.positionen.filter { it.wohnungId in assignedWohnungIds }
        val syncResult = syncProjectDataToFirebase(
            project = result.project,
            wohnungen = sanitizedWohnungen,
            positionen = sanitizedPositionen,
            appointments = newAssignments,
            idToken = idToken,
            // Maps a team e-mail to its team id, ignoring case and surrounding whitespace
            teamEmailToUid = { teamEmail ->
                teams.firstOrNull { it.email.trim().equals(teamEmail.trim(), ignoreCase = true) }?.id
            }
        )
        val syncError = syncResult.exceptionOrNull()
        syncMessage.value = if (syncError == null) {
            "Synced to Firebase."
        } else {
            // The full project upload below runs whether or not this sync failed, and its own
            // result is not inspected.
            syncError.message ?: "Sync failed."
        }
        saveTalbezoProjectToCloud(
            project = result.project,
            wohnungen = result.wohnungen,
            positionen = result.positionen,
            appointments = assignments.value,
            idToken = idToken
        )
    } finally {
        isSyncing.value = false
    }

}

suspend fun updateAndSyncAppointment(
    dateChanged: Boolean,
    projectId: Long,
    assignment: AppointmentAssignment,
    updated: AppointmentAssignment,
    authRepository: AuthRepository?,
    teams: List<Team>,
    result: ExcelReadResult,
    isSyncing: MutableState<Boolean>,
    assignments: MutableState<List<AppointmentAssignment>>
) {
    // The old local record is deleted only when the date changed; otherwise the updated assignment
    // is just saved.
    if (dateChanged) deleteAppointment(projectId, assignment)
    saveAppointment(projectId, updated)
    val repository = authRepository ?: return
    val freshToken = repository.refreshIdToken() ?: repository.currentUser.value?.idToken ?: return
    isSyncing.value = true
    try {
        if (dateChanged) {
            val team = teams.find { t -> t.email.trim().equals(assignment.teamEmail.trim(), ignoreCase = true) }
            // When no team email matches, teamId is the raw email, so both ids are equal and the
            // fallback delete below is skipped.
            val teamId = team?.id ?: assignment.teamEmail
            val docByTeamId = buildAppointmentId(projectId, teamId, assignment.wohnungId, assignment.dateMillis)
            val docByEmail = buildAppointmentId(projectId, assignment.teamEmail, assignment.wohnungId, assignment.dateMillis)
            val deleteResult = deleteAppointmentFromFirebase(docByTeamId, freshToken)
            // Fall back to the e-mail based id when deleting by team id failed
            if (deleteResult.isFailure && docByTeamId != docByEmail) deleteAppointmentFromFirebase(docByEmail, freshToken)
        }
        // Only the edited assignment's wohnung and its positionen are sent, together with that
        // single assignment.
        val editedWohnungen = result.wohnungen.filter { w -> w.id == updated.wohnungId }
        val editedPositionen = result.positionen.filter { p -> p.wohnungId == updated.wohnungId }
        syncProjectDataToFirebase(
            result.project, editedWohnungen, editedPositionen,
            listOf(updated), freshToken
        ) { email -> teams.find { it.email.trim().equals(email.trim(), ignoreCase = true) }?.id }
        saveTalbezoProjectToCloud(
            result.project, result.wohnungen, result.positionen,
            assignments.value, freshToken
        )
    } finally {
        isSyncing.value = false
    }
}
