/*
 * Fetches before, after and PDF photo URLs, plus per-Fenster photo URLs, for a batch of
 * appointments by POSTing their IDs to a cloud function in the project's region.
 * buildAppointmentId builds IDs in the form this batch call accepts, and the response is converted
 * into WohnungPhotos keyed by appointment ID.
 */
package de.norvivio.talbezo.firestore

import de.norvivio.talbezo.auth.createHttpClient
import de.norvivio.talbezo.firebase.getFirebaseProjectId
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private const val CALLABLE_REGION = "us-central1"

private val json = Json { ignoreUnknownKeys = true }

/**
 * Constructs the appointment ID from project, team, Wohnung and appointment date.
 */
fun buildAppointmentId(projectId: Long, teamId: String, wohnungId: Long, dateMillis: Long): String {
    // Joins the four parts with underscores, e.g. project 7, team "A", Wohnung 12, date 1000 gives
    // "7_A_12_1000".
    return "${projectId}_${teamId}_${wohnungId}_${dateMillis}"
}

/**
 * Fetches photos for multiple appointments in one request.
 * Returns a map of appointmentId -> WohnungPhotos
 */
suspend fun getWohnungPhotosBatch(appointmentIds: List<String>, idToken: String): Result<Map<String, WohnungPhotos>> {
    // Checked before the empty-list shortcut, so a missing project ID fails even for an empty
    // list.
    val projectId = getFirebaseProjectId() ?: return Result.failure(Exception("FIREBASE_PROJECT_ID not set"))

    if (appointmentIds.isEmpty()) {
        return Result.success(emptyMap())
    }

    val callableUrl = "https://$CALLABLE_REGION-$projectId.cloudfunctions.net/getWohnungPhotosBatch"

    return runCatching {
        // A client is created per call and closed in finally whether the post or decoding throws;
        // runCatching turns those throws into Result.failure.
        val client = createHttpClient()
        try {
            val response = client.post(callableUrl) {
                header(HttpHeaders.Authorization, "Bearer ${idToken.trim()}")
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(GetWohnungPhotosRequest(appointmentIds)))
            }
            val body = response.body<GetWohnungPhotosResponse>()
            // Keys of both the appointment map and each Fenster map pass through unchanged.
            body.photos.mapValues { (_, entry) ->
                WohnungPhotos(
                    urlsBefore = entry.urlsBefore,
                    urlsAfter = entry.urlsAfter,
                    urlsPdfs = entry.urlsPdfs,
                    fensterPhotos = entry.fenster.mapValues { (_, fensterEntry) ->
                        FensterPhotos(
                            urlsBefore = fensterEntry.urlsBefore,
                            urlsAfter = fensterEntry.urlsAfter
                        )
                    }
                )
            }
        } finally {
            client.close()
        }
    }
}
