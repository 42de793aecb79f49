package de.norvivio.talbezo.ui

import androidx.compose.runtime.MutableState
import de.norvivio.talbezo.auth.AuthRepository
import de.norvivio.talbezo.excel.AppointmentAssignment
import de.norvivio.talbezo.excel.ExcelReadResult
import de.norvivio.talbezo.excel.saveAppointment
import de.norvivio.talbezo.firestore.Team
import de.norvivio.talbezo.firestore.saveTalbezoProjectToCloud
import de.norvivio.talbezo.firestore.syncProjectDataToFirebase

private suspend fun importDataSync(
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
    // Clears any earlier sync result before a new attempt.
    syncMessage.value = null

    val auth = authRepository ?: return
    // Prefers a freshly refreshed token and falls back to the cached one on the current user; with
    // neither, the appointments stay saved locally and no cloud sync is attempted.
    val idToken = auth.refreshIdToken() ?: auth.currentUser.value?.idToken ?: return

    isSyncing.value = true
    try {
        val assignedWohnungIds = newAssignments.map { it.wohnungId }.toSet()
        // Only apartments and positions that received an assignment in this import are sent, so
        // unassigned rows from the sheet never reach the project sync.
        val sanitizedWohnungen = result.wohnungen.filter { it.id in assignedWohnungIds }
        val sanitizedPositionen = result.positionen.filter { it.wohnungId in assignedWohnungIds }
        val sanitizedAssignments = newAssignments
        val syncResult = syncProjectDataToFirebase(
            project = result.project,
            wohnungen = sanitizedWohnungen,
            positionen = sanitizedPositionen,
            assignments = sanitizedAssignments,
            idToken = idToken,
            // Maps a team e-mail to its team id, ignoring case and surrounding whitespace
            resolveTeamId = { teamEmail ->
                teams.firstOrNull { it.email.trim().equals(teamEmail.trim(), ignoreCase = true) }?.id
            }
        )
        val syncError = syncResult.exceptionOrNull()
        syncMessage.value = if (syncError == null) {
            "Synced to Firebase."
        } else {
            syncError.message ?: "Sync failed."
        }
        // Runs whether or not the first sync failed, and uploads the full sheet with the current
        // assignment state rather than only the new ones.
        saveTalbezoProjectToCloud(
            project = result.project,
            wohnungen = result.wohnungen,
            positionen = result.positionen,
            assignments = assignments.value,
            idToken = idToken
        )
    } finally {
        // Cleared in finally so a thrown sync call cannot leave the spinner stuck.
        isSyncing.value = false
    }

}
