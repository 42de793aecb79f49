package de.norvivio.talbezo.ui

import androidx.compose.runtime.MutableState
import de.norvivio.talbezo.auth.AuthRepository
import de.norvivio.talbezo.excel.Project
import de.norvivio.talbezo.excel.deleteProject
import de.norvivio.talbezo.excel.loadProjects
import de.norvivio.talbezo.excel.persistTalbezoData
import de.norvivio.talbezo.excel.saveAppointment
import de.norvivio.talbezo.firestore.loadTalbezoProjectsFromCloud

/**
 * Reports progress and results only through the given Compose states, which the UI observes.
 */
internal class HomeScreenSyncAction(
    private val authRepository: AuthRepository?,
    private val isSyncingFromCloud: MutableState<Boolean>,
    private val cloudSyncStatus: MutableState<String?>,
    private val savedProjects: MutableState<List<Project>>,
) {
    suspend fun syncFromCloud() {
        // Without an AuthRepository the sync does nothing and leaves the status untouched.
        val auth = authRepository ?: return
        // A freshly refreshed token is preferred; the cached token of the current user is used
        // only when refreshing yields null.
        val token = auth.refreshIdToken() ?: auth.currentUser.value?.idToken
        if (token == null) {
            setCloudSyncStatus("Could not get auth token.")
            return
        }
        setSyncingFromCloud(true)
        setCloudSyncStatus("Syncing from cloud...")
        try {
            // A failed load is rethrown, so it ends in the same catch as a failing local write.
            val cloudProjects = loadTalbezoProjectsFromCloud(token).getOrThrow()
            val localProjectIds = getSavedProjects().map { it.id }.toSet()
            val cloudProjectIds = cloudProjects.map { it.project.id }.toSet()

            // Local projects that no longer exist in the cloud are removed
            localProjectIds.minus(cloudProjectIds).forEach { deleteProject(it) }

            // Existing local copies are replaced by the cloud version
            cloudProjects.forEach { cloud ->
                if (cloud.project.id in localProjectIds) deleteProject(cloud.project.id)
                // Local data is written per project, so if a later project throws, earlier
                // ones are already replaced and savedProjects is not reloaded.
                persistTalbezoData(cloud.result)
                cloud.appointments.forEach { saveAppointment(cloud.project.id, it) }
            }

            setSavedProjects(loadProjects())
            setCloudSyncStatus("Synced ${cloudProjects.size} project(s) from cloud.")
        } catch (e: Throwable) {
            setCloudSyncStatus("Sync failed: ${e.message}")
        } finally {
            // Runs after success and failure alike, also when a persistence call throws.
            setSyncingFromCloud(false)
        }
    }

    private fun setSyncingFromCloud(syncing: Boolean) {
        isSyncingFromCloud.value = syncing
    }

    private fun setCloudSyncStatus(status: String) {
        cloudSyncStatus.value = status
    }

    private fun getSavedProjects(): List<Project> = savedProjects.value

    private fun setSavedProjects(projects: List<Project>) {
        savedProjects.value = projects
    }
}
