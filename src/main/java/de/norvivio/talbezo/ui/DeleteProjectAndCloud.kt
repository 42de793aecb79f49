package de.norvivio.talbezo.ui

import androidx.compose.runtime.MutableState
import de.norvivio.talbezo.auth.AuthRepository
import de.norvivio.talbezo.excel.Project
import de.norvivio.talbezo.excel.deleteProject
import de.norvivio.talbezo.excel.loadProjects
import de.norvivio.talbezo.firestore.deleteProjectFromFirebase

/**
 * Loescht ein Projekt aus Firebase und danach lokal.
 *
 * - Firebase zuerst (wenn angemeldet); die lokale Loeschung erfolgt in jedem Fall.
 * - Ohne eingeloggten Nutzer (kein AuthRepository) wird nur lokal geloescht.
 *
 * Nur wenn Firebase erfolgreich war bzw. nicht verwendet wurde, werden Auswahl und Eingabe
 * zurueckgesetzt; sonst bleibt [deleteError] mit der Meldung gesetzt.
 */
suspend fun deleteProjectAndCloud(
    authRepository: AuthRepository?,
    project: Project,
    isDeleting: MutableState<Boolean>,
    deleteError: MutableState<String?>,
    savedProjects: MutableState<List<Project>>,
    projectToRemove: MutableState<Project?>,
    deleteConfirmText: MutableState<String>,
) {
    isDeleting.value = true
    deleteError.value = null
    try {
        // 1) Firebase zuerst (wenn angemeldet).
        var firebaseOk = false
        if (authRepository == null) {
            firebaseOk = true
        } else {
            // A refreshed token is preferred; the cached user token is the fallback when refresh
            // returns null.
            val token = authRepository.refreshIdToken() ?: authRepository.currentUser.value?.idToken
            if (token != null) {
                val result = deleteProjectFromFirebase(project.id.toString(), token)
                firebaseOk = result.isSuccess
                result.onFailure {
                    // This message survives the later reset, because firebaseOk stays false on
                    // failure.
                    deleteError.value = "Firebase cleanup failed: ${it.message ?: "unknown"}. Local data was removed."
                }
            } else {
                deleteError.value = "Could not get auth token. Local data was removed but Firebase data may remain."
            }
        }

        // 2) Lokale Loeschung.
        deleteProject(project.id)
        // The list is reloaded even when Firebase failed, since the local copy is already gone.
        savedProjects.value = loadProjects()
        // The selection and confirm text are kept on a cloud failure so the dialog stays open
        // showing deleteError.
        if (firebaseOk) {
            projectToRemove.value = null
            deleteConfirmText.value = ""
            deleteError.value = null
        }
    } catch (ex: Exception) {
        deleteError.value = ex.message ?: "Delete failed"
    } finally {
        // Runs on success and on exceptions alike, so the deleting flag never stays set.
        isDeleting.value = false
    }
}
