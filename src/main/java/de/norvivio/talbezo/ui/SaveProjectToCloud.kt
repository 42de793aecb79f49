/*
 * Uploads a read result's project, wohnungen and positionen to the cloud when a repository and a
 * token exist.
 */
package de.norvivio.talbezo.ui

import de.norvivio.talbezo.auth.AuthRepository
import de.norvivio.talbezo.excel.ExcelReadResult
import de.norvivio.talbezo.firestore.saveTalbezoProjectToCloud

suspend fun saveProjectToCloud(authRepository: AuthRepository?, readResult: ExcelReadResult) {
    val authRepo = authRepository ?: return
    // A refreshed token is preferred, and the current user's stored token is the fallback; with
    // neither, nothing is uploaded.
    val token = authRepo.refreshIdToken() ?: authRepo.currentUser.value?.idToken
    if (token != null) {
        saveTalbezoProjectToCloud(
            readResult.project,
            readResult.wohnungen,
            readResult.positionen,
            emptyList(),
            token
        )
    }
}
