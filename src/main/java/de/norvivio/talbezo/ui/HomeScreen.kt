/*
 * Renders the signed-in start screen: a list of locally saved projects, a delete dialog that needs
 * typed confirmation, and buttons for sign-out, Excel export, Excel import and cloud sync. All
 * screen state lives in remembered MutableState holders, and several holders are passed whole to
 * helpers such as deleteProjectAndCloud and HomeScreenSyncAction so that those helpers can change
 * what this screen shows. On first composition the local project store is read. Only when it is
 * empty and an AuthRepository is given are cloud projects written into that store, after which the
 * list is reloaded from it. Card taps hand onImportSuccess to importProjectData, and a successful
 * import calls onImportSuccess directly.
 */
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * authRepository defaults to null, which turns off the cloud fallback on first load and leaves the
 * helpers that receive it to deal with a null repository.
 */
@Composable
fun HomeScreen(
    userEmail: String?,
    onSignOut: () -> Unit,
    onImportSuccess: (ExcelReadResult) -> Unit = {},
    authRepository: AuthRepository? = null
) {
    // The export and import messages use remember rather than rememberSaveable, so they survive
    // recomposition but are lost when the activity is recreated, for example on rotation.
    var exportMessage by remember { mutableStateOf<String?>(null) }
    var importMessage by remember { mutableStateOf<String?>(null) }
    // Each holder is kept as a val next to its delegated var. The screen reads and writes through
    // the delegate, while the holder object can be passed to helper functions that must update the
    // same state.
    val savedProjectsState = remember { mutableStateOf<List<Project>>(emptyList()) }
    var savedProjects by savedProjectsState
    val projectToRemoveState = remember { mutableStateOf<Project?>(null) }
    var projectToRemove by projectToRemoveState
    val deleteConfirmTextState = remember { mutableStateOf("") }
    var deleteConfirmText by deleteConfirmTextState
    val isDeletingState = remember { mutableStateOf(false) }
    // Only a read-only delegate exists here, so this screen never sets isDeleting itself; any
    // change comes through isDeletingState in the delete helper.
    val isDeleting by isDeletingState
    val deleteErrorState = remember { mutableStateOf<String?>(null) }
    var deleteError by deleteErrorState
    val cloudSyncStatusState = remember { mutableStateOf<String?>(null) }
    var cloudSyncStatus by cloudSyncStatusState
    val isSyncingFromCloudState = remember { mutableStateOf(false) }
    // Like isDeleting, this is changed only through its holder, which is passed to
    // HomeScreenSyncAction.
    val isSyncingFromCloud by isSyncingFromCloudState
    val scope = rememberCoroutineScope()

    // Fall back to the cloud copy when nothing is stored on this device.
    LaunchedEffect(Unit) {
        // With the Unit key this runs once each time HomeScreen enters composition, not on every
        // recomposition.
        savedProjects = loadProjects()
        if (savedProjects.isEmpty() && authRepository != null) {
            // A fresh token is tried first; if refreshIdToken returns null, the token cached on
            // the current user is used. If both are null, no cloud load happens and the list stays
            // empty.
            val token = authRepository.refreshIdToken() ?: authRepository.currentUser.value?.idToken
            if (token != null) {
                // While this text is set, the placeholder at the empty-list check is hidden, so
                // only the loading line shows instead of "No saved projects".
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
                        // The list is read back from the local store instead of being built from
                        // cloudProjects, so it shows exactly what persistTalbezoData kept.
                        savedProjects = loadProjects()
                        cloudSyncStatus = if (cloudProjects.isNotEmpty()) {
                            "Loaded ${cloudProjects.size} project(s) from cloud."
                        } else {
                            // Clearing the status when the cloud has no projects lets the "No
                            // saved projects" placeholder show again.
                            null
                        }
                    }
                    .onFailure { e ->
                        cloudSyncStatus = null
                        // A failure is only printed to standard output. Clearing the status brings
                        // back the empty placeholder, and no error appears on screen.
                        println("Cloud load failed: ${e.message}")
                    }
            }
        }
    }

    // The Column scrolls as a whole and is not lazy, so every saved-project card is composed,
    // however long the list is.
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
        // Example: no projects and status "Loading projects from cloud..." shows only the status
        // line. No projects and a null status shows the placeholder. Three projects show three
        // cards whatever the status is.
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
                            // The launch runs in the composition-bound scope, so it is cancelled
                            // if HomeScreen leaves composition before importProjectData finishes.
                            scope.launch { importProjectData(project, onImportSuccess) }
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
                        // The Remove button consumes its own tap, so the card's clickable import
                        // does not also fire. It only sets projectToRemove, which opens the dialog
                        // below.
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

        // The delegated var is copied to a local val so that it can be smart-cast to non-null. The
        // dialog's lambdas also capture this p, so the confirm action deletes the project whose
        // name the dialog showed.
        val p = projectToRemove
        if (p != null) {
            // Outside taps and back presses are ignored while a delete is running, so the dialog
            // cannot close midway. Cancel and dismissal both reset the same three fields so that
            // the next dialog starts with empty input and no error.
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
                                // The state holders are passed rather than their values. This lets
                                // the helper drive the progress bar, show an error inside this
                                // dialog, refresh the list and close the dialog.
                                deleteProjectAndCloud(
                                    authRepository, p, isDeletingState, deleteErrorState,
                                    savedProjectsState, projectToRemoveState, deleteConfirmTextState
                                )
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
                        // The data is stored locally before anything else, so it exists on the
                        // device even if the cloud save fails or never finishes.
                        persistTalbezoData(result)
                        // This coroutine uses its own IO scope instead of the screen's scope, so
                        // it keeps running after HomeScreen leaves composition. onImportSuccess on
                        // the next line does not wait for it.
                        CoroutineScope(Dispatchers.IO).launch {
                            saveProjectToCloud(authRepository, result)
                        }
                        onImportSuccess(result)
                    } else {
                        // A null result covers both a cancelled file picker and a failed read; the
                        // two cases are not told apart.
                        importMessage = "No file selected or read failed."
                    }
                }
            ) {
                Text("Import Excel")
            }
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // A new action object is built on each click around the same holders. The
                        // button's enabled flag comes from isSyncingFromCloud, so it reflects
                        // whatever the action writes into that holder.
                        HomeScreenSyncAction(
                            authRepository, isSyncingFromCloudState, cloudSyncStatusState, savedProjectsState
                        ).syncFromCloud()
                    }
                },
                enabled = !isSyncingFromCloud
            ) {
                Text(if (isSyncingFromCloud) "Syncing..." else "Sync from cloud")
            }
        }
        // The import and export messages are independent, so both can be shown at once, import
        // first.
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
