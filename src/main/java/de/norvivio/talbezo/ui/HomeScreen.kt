package de.norvivio.talbezo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.norvivio.talbezo.auth.AuthRepository
import de.norvivio.talbezo.excel.TALBEZO_EXCEL_HEADERS
import de.norvivio.talbezo.excel.ExcelReadResult
import de.norvivio.talbezo.excel.Project
import de.norvivio.talbezo.excel.exportTalbezoExcel
import de.norvivio.talbezo.excel.loadProjects
import de.norvivio.talbezo.excel.persistTalbezoData
import de.norvivio.talbezo.excel.readTalbezoExcel
import de.norvivio.talbezo.excel.saveAppointment
import de.norvivio.talbezo.firestore.loadTalbezoProjectsFromCloud
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(
    userEmail: String?,
    onSignOut: () -> Unit,
    onImportSuccess: (ExcelReadResult) -> Unit = {},
    authRepository: AuthRepository? = null
) {
    var exportMessage by remember { mutableStateOf<String?>(null) }
    var importMessage by remember { mutableStateOf<String?>(null) }
    var savedProjects by remember { mutableStateOf<List<Project>>(emptyList()) }
    var projectToRemove by remember { mutableStateOf<Project?>(null) }
    var deleteConfirmText by remember { mutableStateOf("") }
    var isDeleting by remember { mutableStateOf(false) }
    var deleteError by remember { mutableStateOf<String?>(null) }
    var cloudSyncStatus by remember { mutableStateOf<String?>(null) }
    var isSyncingFromCloud by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Fall back to the cloud copy when nothing is stored on this device.
    LaunchedEffect(Unit) {
        savedProjects = loadProjects()
        // The cloud is consulted only when the device holds no projects, so local data is never
        // overwritten by this automatic load.
        if (savedProjects.isEmpty() && authRepository != null) {
            // A freshly refreshed token is preferred; the cached token of the current user is only
            // a fallback. With neither, the cloud load is skipped silently and the list stays
            // empty.
            val token = authRepository.refreshIdToken() ?: authRepository.currentUser.value?.idToken
            if (token != null) {
                cloudSyncStatus = "Loading projects from cloud..."
                loadTalbezoProjectsFromCloud(token)
                    .onSuccess { cloudProjects ->
                        cloudProjects.forEach { cloudProject ->
                            persistTalbezoData(cloudProject.result)
                            // Appointments are stored under the project id from the cloud record,
                            // which must match the id that persistTalbezoData stored, or they
                            // would not be found when the project is opened.
                            cloudProject.appointments.forEach { appointment ->
                                saveAppointment(cloudProject.project.id, appointment)
                            }
                        }
                        // The list is reloaded from local storage rather than taken from
                        // cloudProjects, so it shows what was actually persisted.
                        savedProjects = loadProjects()
                        // An empty cloud result clears the status. The "No saved projects" hint
                        // then shows again, because it is hidden while any status text is set.
                        cloudSyncStatus = if (cloudProjects.isNotEmpty()) {
                            "Loaded ${cloudProjects.size} project(s) from cloud."
                        } else {
                            null
                        }
                    }
                    .onFailure { e ->
                        cloudSyncStatus = null
                        // A failure on this automatic load is only logged, never shown; the manual
                        // sync button does report failures on screen.
                        println("Cloud load failed: ${e.message}")
                    }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
            .verticalScroll(rememberScrollState())
    ) {
        Text(
            "Welcome",
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.primary
        )
        if (userEmail != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                userEmail,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface
            )
        }
        Spacer(Modifier.height(24.dp))
        Text(
            "Saved projects (building / sheet)",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.height(8.dp))
        cloudSyncStatus?.let { status ->
            Text(
                status,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.height(8.dp))
        }
        // While a cloud load is running, the status text replaces the empty-list hint, so the two
        // messages never show together.
        if (savedProjects.isEmpty() && cloudSyncStatus == null) {
            Text(
                "No saved projects. Import an Excel file to get started.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        } else if (savedProjects.isNotEmpty()) {
            savedProjects.forEach { project ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .clickable {
                            // Opening runs in the composition scope, so it is cancelled if this
                            // screen leaves the composition.
                            scope.launch { openProject(project, onImportSuccess) }
                        },
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
                    )
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            project.sheetName,
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                        TextButton(
                            onClick = { projectToRemove = project },
                            colors = ButtonDefaults.textButtonColors(
                                contentColor = MaterialTheme.colorScheme.error
                            )
                        ) {
                            Text("Remove")
                        }
                    }
                }
            }
        }

        // Copied into a local so the dialog and its delete coroutine keep working on one fixed
        // project even if projectToRemove changes while the dialog is open.
        val p = projectToRemove
        if (p != null) {
            AlertDialog(
                onDismissRequest = {
                    if (!isDeleting) {
                        projectToRemove = null
                        deleteConfirmText = ""
                        deleteError = null
                    }
                },
                title = { Text("Delete Project") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(
                            "This will permanently delete \"${p.sheetName}\" and ALL related data from both this device and Firebase:",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            "- All Wohnungen\n- All Fenster (Positionen)\n- All Appointments\n- All uploaded Photos\n- All uploaded PDFs",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text(
                            "This action CANNOT be undone.",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            "Type \"delete\" to confirm:",
                            style = MaterialTheme.typography.bodySmall
                        )
                        OutlinedTextField(
                            value = deleteConfirmText,
                            onValueChange = { deleteConfirmText = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isDeleting,
                            placeholder = { Text("delete") },
                            singleLine = true
                        )
                        if (isDeleting) {
                            LinearProgressIndicator(
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                        deleteError?.let { error ->
                            Text(
                                error,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                },
                confirmButton = {
                    Button(
                        onClick = {
                            scope.launch {
                                // isDeleting disables the text field, both buttons and dismissal
                                // until the result is in, which keeps a second delete of the same
                                // project from starting.
                                isDeleting = true
                                deleteError = null

                                // Without an authRepository the token is null, and
                                // deleteProjectWithCloud gets no credentials for the cloud part.
                                val idToken = authRepository?.let {
                                    it.refreshIdToken() ?: it.currentUser.value?.idToken
                                }

                                when (val result = deleteProjectWithCloud(p, idToken)) {
                                    is DeleteResult.Success -> {
                                        // On success the dialog closes by clearing
                                        // projectToRemove. On error it stays open and shows the
                                        // message, so the user can retry or cancel.
                                        savedProjects = loadProjects()
                                        projectToRemove = null
                                        deleteConfirmText = ""
                                    }
                                    is DeleteResult.Error -> {
                                        deleteError = result.message
                                    }
                                }

                                // Reset after both outcomes; a thrown exception would skip this
                                // and leave the dialog locked.
                                isDeleting = false
                            }
                        },
                        enabled = deleteConfirmText.trim().equals("delete", ignoreCase = true) && !isDeleting,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.error
                        )
                    ) {
                        Text("Delete Everything")
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            projectToRemove = null
                            deleteConfirmText = ""
                            deleteError = null
                        },
                        enabled = !isDeleting
                    ) {
                        Text("Cancel")
                    }
                }
            )
        }

        Spacer(Modifier.height(32.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Button(onClick = onSignOut) {
                Text("Sign out")
            }
            OutlinedButton(
                onClick = {
                    val result = exportTalbezoExcel(
                        sheetName = "Talbezo",
                        headers = TALBEZO_EXCEL_HEADERS,
                        rows = emptyList()
                    )
                    exportMessage = if (result.success) "Exported to ${result.message}" else result.message
                }
            ) {
                Text("Excel export")
            }
            OutlinedButton(
                onClick = {
                    importMessage = null
                    val result = readTalbezoExcel()
                    if (result != null) {
                        // Local persistence happens synchronously before the cloud upload starts,
                        // so the project is on the device even if the sync fails.
                        persistTalbezoData(result)
                        scope.launch {
                            // The upload runs in the background and its result is not shown here;
                            // onImportSuccess is called without waiting for it.
                            syncImportedProjects(authRepository, result)
                        }
                        // onImportSuccess is called without waiting for the upload to finish.
                        onImportSuccess(result)
                    } else {
                        importMessage = "No file selected or read failed."
                    }
                }
            ) {
                Text("Import Excel")
            }
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // With no authRepository or no token the sync ends without any feedback,
                        // and the button stays enabled.
                        val auth = authRepository ?: return@launch
                        val token = auth.refreshIdToken() ?: auth.currentUser.value?.idToken ?: return@launch
                        isSyncingFromCloud = true
                        cloudSyncStatus = "Loading projects from cloud..."
                        // Unlike the automatic load, this runs even when projects exist locally,
                        // and it persists every cloud project over the local data.
                        loadTalbezoProjectsFromCloud(token)
                            .onSuccess { cloudProjects ->
                                cloudProjects.forEach { cloudProject ->
                                    persistTalbezoData(cloudProject.result)
                                    cloudProject.appointments.forEach { appointment ->
                                        saveAppointment(cloudProject.project.id, appointment)
                                    }
                                }
                                savedProjects = loadProjects()
                                // The count is shown even when it is zero, unlike the automatic
                                // load, which clears the status in that case.
                                cloudSyncStatus = "Loaded ${cloudProjects.size} project(s) from cloud."
                            }
                            .onFailure { e ->
                                cloudSyncStatus = "Cloud load failed: ${e.message}"
                            }
                        // Reached after both success and failure, so the button is enabled again.
                        isSyncingFromCloud = false
                    }
                },
                enabled = !isSyncingFromCloud
            ) {
                Text(if (isSyncingFromCloud) "Syncing..." else "Sync from cloud")
            }
        }
        importMessage?.let {
            Spacer(Modifier.height(16.dp))
            Text(
                it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth()
            )
        }

        exportMessage?.let {
            Spacer(Modifier.height(16.dp))
            Text(
                it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
