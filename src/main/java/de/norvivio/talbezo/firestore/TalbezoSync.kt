/*
 * Sends project data and team appointments to HTTPS Cloud Functions of the configured Firebase
 * project, and loads saved projects back. Each public suspend function first reads the Firebase
 * project id and builds a function URL from it and the fixed region. Sending functions turn domain
 * objects with Long ids into serializable records with String ids, then post them as JSON with the
 * trimmed ID token as a bearer header. A `success` flag in the decoded response decides the
 * result, and every error is returned as `Result.failure` rather than thrown. Loading reverses the
 * conversion by parsing String ids back to Long.
 */
package de.norvivio.talbezo.firestore

import de.norvivio.talbezo.auth.createHttpClient
import de.norvivio.talbezo.excel.AppointmentAssignment
import de.norvivio.talbezo.excel.ExcelReadResult
import de.norvivio.talbezo.excel.Position
import de.norvivio.talbezo.excel.Project
import de.norvivio.talbezo.excel.Wohnung
import de.norvivio.talbezo.firebase.firebaseProjectId
import de.norvivio.talbezo.util.currentTimeMillis
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Sync's project record; sync fills both timestamps with the same clock value taken at call time.
 */
@Serializable
data class SyncProject(
    val talbezoProjectId: String,
    val sheetName: String,
    val createdAt: Long?,
    val updatedAt: Long?
)

/**
 * Sync's appointment record. `employeeUid` is the caller-resolved uid for `teamEmail`, or an empty
 * string when none was found.
 */
@Serializable
data class SyncAppointment(
    val employeeUid: String,
    val teamEmail: String,
    val teamName: String,
    val wohnungId: String,
    val dateMillis: Long,
    val startHour: Int?,
    val startMinute: Int?,
    val endHour: Int?,
    val endMinute: Int?,
    val positionIds: List<String>
)

/**
 * Whole JSON body for the sync function: the project, its Wohnungen, its Positionen and its
 * appointments, all in one request.
 */
@Serializable
data class SyncPayload(
    val project: SyncProject,
    val wohnungen: List<SyncWohnung>,
    val positionen: List<SyncPosition>,
    val appointments: List<SyncAppointment>
)

/**
 * Every function URL below uses this region, so changing it moves all five calls together.
 */
private const val CALLABLE_REGION = "us-central1"

/**
 * With `encodeDefaults` on, properties that keep their default values are still written into
 * request bodies. An example is a `CloudWohnung` whose `anrede` is left null. Responses are
 * decoded by the client's `body()` call, not by this instance.
 */
private val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

private fun syncTalbezoDataUrl(projectId: String): String =
    "https://$CALLABLE_REGION-$projectId.cloudfunctions.net/syncTalbezoData"

private fun deleteAppointmentDataUrl(projectId: String): String =
    "https://$CALLABLE_REGION-$projectId.cloudfunctions.net/deleteAppointmentData"

/**
 * Syncs project structure and appointments to Firestore via Cloud Function.
 *
 * @param teamEmailToUid Maps appointment.teamEmail -> Firebase Auth uid (or null if no matching team profile)
 * @param idToken Firebase ID token for Cloud Function auth
 */
suspend fun syncProjectDataToFirebase(
    project: Project,
    wohnungen: List<Wohnung>,
    positionen: List<Position>,
    appointments: List<AppointmentAssignment>,
    idToken: String,
    teamEmailToUid: (String) -> String?
): Result<Unit> {
    // With no project id configured, the call fails here before any client is created or any data
    // is converted.
    val projectId = firebaseProjectId ?: return Result.failure(Exception("FIREBASE_PROJECT_ID not set"))
    // Trimming keeps a trailing newline or space in the token out of the Authorization header
    // value.
    val token = idToken.trim()
    // One timestamp serves as both `createdAt` and `updatedAt` in the payload.
    val now = currentTimeMillis()
    val syncProject = SyncProject(
        talbezoProjectId = project.id.toString(),
        sheetName = project.sheetName,
        createdAt = now,
        updatedAt = now
    )
    // Ids are sent as decimal strings, so `42L` becomes "42". `loadTalbezoProjectsFromCloud`
    // parses them back with `toLongOrNull`.
    val syncWohnungen = wohnungen.map { w ->
        SyncWohnung(
            id = w.id.toString(),
            projectId = w.projectId.toString(),
            nachWohnung = w.nachWohnung,
            nummerGeschoss = w.nummerGeschoss,
            wohnungMieter = w.wohnungMieter,
            anrede = w.anrede,
            vorname = w.vorname,
            nachname = w.nachname,
            typTelefon = w.typTelefon
        )
    }
    val syncPositionen = positionen.map { p ->
        SyncPosition(
            id = p.id.toString(),
            projectId = p.projectId.toString(),
            wohnungId = p.wohnungId.toString(),
            position = p.position,
            stueckzahl = p.stueckzahl,
            raum = p.raum,
            beschreibung = p.beschreibung,
            anschlag = p.anschlag,
            typ = p.typ,
            innenBreite = p.innenBreite,
            innenHoehe = p.innenHoehe,
            verbrLinks = p.verbrLinks,
            verbrOben = p.verbrOben,
            verbrRechts = p.verbrRechts,
            kopplung = p.kopplung,
            teilhaber = p.teilhaber
        )
    }
    // `teamEmailToUid` runs once per appointment. A null result becomes "", so appointments with
    // no matching team profile are still sent, just without a uid.
    val syncAppointments = appointments.map { a ->
        SyncAppointment(
            employeeUid = teamEmailToUid(a.teamEmail) ?: "",
            teamEmail = a.teamEmail,
            teamName = a.teamName,
            wohnungId = a.wohnungId.toString(),
            dateMillis = a.dateMillis,
            startHour = a.startHour,
            startMinute = a.startMinute,
            endHour = a.endHour,
            endMinute = a.endMinute,
            positionIds = a.positionIds.map { it.toString() }
        )
    }
    val payload = SyncPayload(
        project = syncProject,
        wohnungen = syncWohnungen,
        positionen = syncPositionen,
        appointments = syncAppointments
    )
    // The outer try catches a failure of `createHttpClient` itself. Inside it, the inner try makes
    // sure a client that was created gets closed on every path.
    return try {
        val client = createHttpClient()
        try {
            // `body()` decodes the response into `SyncResponse`. A body that cannot be decoded
            // throws, and the inner catch turns that into a failure.
            val response: SyncResponse = client.post(syncTalbezoDataUrl(projectId)) {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(SyncPayload.serializer(), payload))
            }.body()
            // A reply with `success=false` is turned into an exception so it goes through the same
            // catch that closes the client and wraps the error.
            if (!response.success) throw Exception("Sync returned success=false")
            // On the success path the client is closed here. The catch below closes it on the
            // failure path.
            client.close()
            Result.success(Unit)
        } catch (e: Throwable) {
            client.close()
            Result.failure(e)
        }
    } catch (e: Throwable) {
        Result.failure(e)
    }
}

/**
 * Deletes an appointment from Firestore via Cloud Function.
 */
suspend fun deleteAppointmentFromFirebase(appointmentId: String, idToken: String): Result<Unit> {
    // Same guard, token handling and close-on-every-path pattern as the sync call.
    val projectId = firebaseProjectId ?: return Result.failure(Exception("FIREBASE_PROJECT_ID not set"))
    val token = idToken.trim()
    return try {
        val client = createHttpClient()
        try {
            val response: DeleteResponse = client.post(deleteAppointmentDataUrl(projectId)) {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                // The request body carries only the appointment id, wrapped in `DeleteRequest`.
                setBody(json.encodeToString(DeleteRequest.serializer(), DeleteRequest(appointmentId)))
            }.body()
            if (!response.success) throw Exception("Delete returned success=false")
            client.close()
            Result.success(Unit)
        } catch (e: Throwable) {
            client.close()
            Result.failure(e)
        }
    } catch (e: Throwable) {
        Result.failure(e)
    }
}

/**
 * Delete-project function URL, built like the others from the region and the Firebase project id.
 */
private fun deleteProjectDataUrl(projectId: String): String =
    "https://$CALLABLE_REGION-$projectId.cloudfunctions.net/deleteProjectData"

/**
 * Deletes a project from Firestore via Cloud Function.
 */
suspend fun deleteProjectFromFirebase(talbezoProjectId: String, idToken: String): Result<Unit> {
    // Fails immediately without a project id, as the other calls do.
    val projectId = firebaseProjectId ?: return Result.failure(Exception("FIREBASE_PROJECT_ID not set"))
    val token = idToken.trim()
    return try {
        val client = createHttpClient()
        try {
            val response: DeleteProjectResponse = client.post(deleteProjectDataUrl(projectId)) {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                // Only the app's own project id, passed in as a string, is sent; no project
                // contents are included.
                setBody(json.encodeToString(DeleteProjectRequest.serializer(), DeleteProjectRequest(talbezoProjectId)))
            }.body()
            if (!response.success) throw Exception("Project delete returned success=false")
            client.close()
            Result.success(Unit)
        } catch (e: Throwable) {
            client.close()
            Result.failure(e)
        }
    } catch (e: Throwable) {
        Result.failure(e)
    }
}

// --- Cloud project save/load (full project + appointments) ---

@Serializable
data class CloudWohnung(
    val id: String,
    val projectId: String,
    val nachWohnung: String,
    val nummerGeschoss: String,
    val wohnungMieter: String,
    val anrede: String? = null,
    val vorname: String? = null,
    val nachname: String? = null,
    val typTelefon: String? = null
)

/**
 * Unlike `SyncAppointment`, this has no `employeeUid`. It holds exactly the fields needed to
 * rebuild an `AppointmentAssignment` on load.
 */
@Serializable
data class CloudAppointment(
    val teamEmail: String,
    val teamName: String,
    val wohnungId: String,
    val dateMillis: Long,
    val startHour: Int?,
    val startMinute: Int?,
    val endHour: Int?,
    val endMinute: Int?,
    val positionIds: List<String>
)

/**
 * In-memory result of a load, not serialized. It pairs the rebuilt project with an
 * `ExcelReadResult` and the project's appointments.
 */
data class CloudProject(
    val project: Project,
    val result: ExcelReadResult,
    val appointments: List<AppointmentAssignment>
)

private fun saveTalbezoProjectUrl(projectId: String): String =
    "https://$CALLABLE_REGION-$projectId.cloudfunctions.net/saveTalbezoProject"

private fun loadTalbezoProjectsUrl(projectId: String): String =
    "https://$CALLABLE_REGION-$projectId.cloudfunctions.net/loadTalbezoProjects"

/**
 * Saves the full project (excel data + appointments) to the cloud.
 */
suspend fun saveTalbezoProjectToCloud(
    project: Project,
    wohnungen: List<Wohnung>,
    positionen: List<Position>,
    appointments: List<AppointmentAssignment>,
    idToken: String
): Result<Unit> {
    val projectId = firebaseProjectId ?: return Result.failure(Exception("FIREBASE_PROJECT_ID not set"))
    val token = idToken.trim()
    // Save-project URL, computed once up front.
    val url = saveTalbezoProjectUrl(projectId)
    // Uses the same field-by-field conversion as the sync call, but into the Cloud record types:
    // there is no uid lookup and no timestamps. The project id goes into the body as a plain
    // string.
    val payload = CloudProjectPayload(
        projectId = project.id.toString(),
        sheetName = project.sheetName,
        wohnungen = wohnungen.map { w ->
            CloudWohnung(
                id = w.id.toString(),
                projectId = w.projectId.toString(),
                nachWohnung = w.nachWohnung,
                nummerGeschoss = w.nummerGeschoss,
                wohnungMieter = w.wohnungMieter,
                anrede = w.anrede,
                vorname = w.vorname,
                nachname = w.nachname,
                typTelefon = w.typTelefon
            )
        },
        positionen = positionen.map { p ->
            CloudPosition(
                id = p.id.toString(),
                projectId = p.projectId.toString(),
                wohnungId = p.wohnungId.toString(),
                position = p.position,
                stueckzahl = p.stueckzahl,
                raum = p.raum,
                beschreibung = p.beschreibung,
                anschlag = p.anschlag,
                typ = p.typ,
                innenBreite = p.innenBreite,
                innenHoehe = p.innenHoehe,
                verbrLinks = p.verbrLinks,
                verbrOben = p.verbrOben,
                verbrRechts = p.verbrRechts,
                kopplung = p.kopplung,
                teilhaber = p.teilhaber
            )
        },
        appointments = appointments.map { a ->
            CloudAppointment(
                teamEmail = a.teamEmail,
                teamName = a.teamName,
                wohnungId = a.wohnungId.toString(),
                dateMillis = a.dateMillis,
                startHour = a.startHour,
                startMinute = a.startMinute,
                endHour = a.endHour,
                endMinute = a.endMinute,
                positionIds = a.positionIds.map { it.toString() }
            )
        }
    )
    // Error handling matches the other calls: creation errors go to the outer catch, and request,
    // decode and `success=false` errors go to the inner catch, which closes the client.
    return try {
        val client = createHttpClient()
        try {
            val response: SaveProjectResponse = client.post(url) {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(CloudProjectPayload.serializer(), payload))
            }.body()
            // A save the server reports as unsuccessful becomes a failure carrying this message.
            if (!response.success) throw Exception("Save to cloud returned success=false")
            client.close()
            Result.success(Unit)
        } catch (e: Throwable) {
            client.close()
            Result.failure(e)
        }
    } catch (e: Throwable) {
        Result.failure(e)
    }
}

/**
 * Loads all projects from the cloud.
 */
suspend fun loadTalbezoProjectsFromCloud(idToken: String): Result<List<CloudProject>> {
    // Loading also needs the Firebase project id, and fails here without it.
    val projectId = firebaseProjectId ?: return Result.failure(Exception("FIREBASE_PROJECT_ID not set"))
    val token = idToken.trim()
    val url = loadTalbezoProjectsUrl(projectId)
    return try {
        val client = createHttpClient()
        try {
            val response: LoadProjectsResponse = client.post(url) {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                // The request body is an empty JSON object; the only input sent is the bearer
                // token.
                setBody("{}")
            }.body()
            // Each returned project is rebuilt into domain objects. `response.projects` is read
            // directly, so no `success` check happens before mapping.
            val result = response.projects.map { p ->
                val project = Project(p.projectId.toLongOrNull() ?: 0L, p.sheetName)
                // Wohnung ids and their project ids are parsed the same way, with 0 as the
                // fallback.
                val wohnungen = p.wohnungen.map { w ->
                    Wohnung(
                        id = w.id.toLongOrNull() ?: 0L,
                        projectId = w.projectId.toLongOrNull() ?: 0L,
                        nachWohnung = w.nachWohnung,
                        nummerGeschoss = w.nummerGeschoss,
                        wohnungMieter = w.wohnungMieter,
                        anrede = w.anrede,
                        vorname = w.vorname,
                        nachname = w.nachname,
                        typTelefon = w.typTelefon
                    )
                }
                // Position id, project id and Wohnung id each fall back to 0 independently. A
                // position whose `wohnungId` fails to parse then points at Wohnung 0.
                val positionen = p.positionen.map { pos ->
                    Position(
                        id = pos.id.toLongOrNull() ?: 0L,
                        projectId = pos.projectId.toLongOrNull() ?: 0L,
                        wohnungId = pos.wohnungId.toLongOrNull() ?: 0L,
                        position = pos.position,
                        stueckzahl = pos.stueckzahl,
                        raum = pos.raum,
                        beschreibung = pos.beschreibung,
                        anschlag = pos.anschlag,
                        typ = pos.typ,
                        innenBreite = pos.innenBreite,
                        innenHoehe = pos.innenHoehe,
                        verbrLinks = pos.verbrLinks,
                        verbrOben = pos.verbrOben,
                        verbrRechts = pos.verbrRechts,
                        kopplung = pos.kopplung,
                        teilhaber = pos.teilhaber
                    )
                }
                // Appointment `wohnungId` also falls back to 0. In contrast, `positionIds` uses
                // `mapNotNull`, so unparseable entries are dropped: ["3","x"] becomes [3].
                val appointments = p.appointments.map { a ->
                    AppointmentAssignment(
                        teamEmail = a.teamEmail,
                        teamName = a.teamName,
                        wohnungId = a.wohnungId.toLongOrNull() ?: 0L,
                        dateMillis = a.dateMillis,
                        startHour = a.startHour,
                        startMinute = a.startMinute,
                        endHour = a.endHour,
                        endMinute = a.endMinute,
                        positionIds = a.positionIds.mapNotNull { it.toLongOrNull() }
                    )
                }
                // The `ExcelReadResult` gets the fixed message "Loaded from cloud", since no
                // spreadsheet was read.
                CloudProject(
                    project = project,
                    result = ExcelReadResult(project, wohnungen, positionen, "Loaded from cloud"),
                    appointments = appointments
                )
            }
            // The client is closed only after every project has been converted, just before
            // returning the list.
            client.close()
            Result.success(result)
        } catch (e: Throwable) {
            client.close()
            Result.failure(e)
        }
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
