/*
 * Creates and reads team records in Firestore over HTTP, returning each outcome as a Result and
 * logging progress to standard output. registerTeam writes one document per user id that holds the
 * email. listTeams first calls an HTTP function endpoint. If that fails, it lists the Firestore
 * collection over REST, and if that fails too, it reads only the caller's own document. Both
 * shared parsing helpers turn raw documents into Team values. Each public call opens its own HTTP
 * client and closes it in a finally block.
 */
package de.norvivio.talbezo.firestore

import de.norvivio.talbezo.auth.createHttpClient
import de.norvivio.talbezo.firebase.firebaseApiKey
import de.norvivio.talbezo.firebase.firebaseProjectId

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.serialization.json.Json

private const val COLLECTION = "teams"

/**
 * Unknown keys are ignored, so extra fields in function or Firestore responses do not make
 * decoding fail.
 */
private val json = Json { ignoreUnknownKeys = true }
private const val CALLABLE_REGION = "us-central1"
private fun listTeamsHttpUrl(projectId: String) = "https://$CALLABLE_REGION-$projectId.cloudfunctions.net/listTeamsHttp"

suspend fun registerTeam(uid: String, email: String, idToken: String): Result<Unit> {
    // A missing project id returns a failure before any network call is made.
    val projectId = firebaseProjectId ?: return Result.failure(Exception("FIREBASE_PROJECT_ID not set"))
    val url = "https://firestore.googleapis.com/v1/projects/$projectId/databases/(default)/documents/$COLLECTION?documentId=$uid"
    println("[Firestore] registerTeam: POST $COLLECTION?documentId=$uid")
    return runCatching {
        // Backslashes are escaped before quotes; in the other order, the backslash added for each
        // quote would be doubled again. For example, a"b becomes a\"b.
        val body = """{"fields":{"email":{"stringValue":"${email.replace("\\", "\\\\").replace("\"", "\\\"")}"}}}"""
        val client = createHttpClient()
        try {
            val response = client.post(url) {
                header(HttpHeaders.Authorization, "Bearer $idToken")
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            // A conflict means the team document exists already, from an earlier sign-in.
            if (!response.status.isSuccess() && response.status != HttpStatusCode.Conflict) {
                // Only the first 300 characters of the error body go into the exception message.
                throw Exception("Firestore returned error: ${response.body<String>().take(300)}")
            }
        } finally {
            client.close()
        }
        println("[Firestore] registerTeam: OK")
    }.onFailure { e ->
        println("[Firestore] registerTeam: FAILED ${e.message}")
    }
}

private fun documentIdFromName(name: String?): String {
    // A name like ".../documents/teams/abc" yields "abc". A null name, or a name whose last
    // segment is blank, yields an empty string.
    return name?.substringAfterLast('/')?.ifBlank { null } ?: ""
}

private fun parseDocumentsToTeams(documents: List<FirestoreDoc>?): List<Team> {
    return documents?.mapNotNull { doc ->
        val email = doc.fields?.get("email")?.stringValue
        val teamName = doc.fields?.get("teamName")?.stringValue ?: ""
        val id = documentIdFromName(doc.name)
        // A blank email falls back to the document id. If both are blank, the document is dropped.
        // If only the id is blank, the email also serves as the id.
        val emailOrId = email?.takeIf { it.isNotBlank() } ?: id
        if (emailOrId.isBlank()) null
        else Team(id = id.ifBlank { emailOrId }, email = emailOrId, teamName = teamName)
    } ?: emptyList()
}

suspend fun listTeams(idToken: String, currentUserUid: String? = null): Result<List<Team>> {
    val projectId = firebaseProjectId ?: return Result.failure(Exception("FIREBASE_PROJECT_ID not set"))
    val token = idToken.trim()
    println("[Firestore] listTeams: projectId=$projectId, trying Callable then REST")
    return runCatching {
        val client = createHttpClient()
        try {
            // 1) Try Callable HTTP first
            val callableResult = runCatching {
                val callableUrl = listTeamsHttpUrl(projectId)
                println("[Firestore] listTeams: POST listTeamsHttp $callableUrl")
                val response = client.post(callableUrl) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                    contentType(ContentType.Application.Json)
                    setBody("""{"data":{}}""")
                }
                val body = response.body<String>()
                // The status code is not checked here. Any body containing a quoted "error" key
                // counts as a failure and triggers the REST fallback.
                if (body.contains("\"error\"")) {
                    throw Exception("Callable error: ${body.take(200)}")
                }
                val wrapper = json.decodeFromString<CallableResponse>(body)
                (wrapper.result ?: emptyList()).map { t ->
                    Team(id = t.id.ifBlank { t.email }, email = t.email, teamName = t.teamName)
                }
            }
            // Every callable failure, whether network, error body or decoding, leads to the REST
            // path. The callable error is only logged.
            callableResult.getOrElse { callableError ->
                println("[Firestore] listTeams: Callable failed: ${callableError.message}, falling back to REST")

                // 2) Fall back to REST, appending the API key when one is set
                val apiKey = firebaseApiKey
                val baseDocUrl = "https://firestore.googleapis.com/v1/projects/$projectId/databases/(default)/documents/$COLLECTION"
                // The key is trimmed and appended only when it is non-blank.
                val listUrl = baseDocUrl + (if (!apiKey.isNullOrBlank()) "?key=${apiKey.trim()}" else "")
                val listResponse = client.get(listUrl) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }.body<String>()
                if (!listResponse.contains("\"error\"")) {
                    val response = json.decodeFromString<FirestoreListResponse>(listResponse)
                    // This value becomes the result of getOrElse and so of the whole call.
                    return@getOrElse parseDocumentsToTeams(response.documents)
                }
                // Listing failed; try reading only the current user's own team document
                if (!currentUserUid.isNullOrBlank()) {
                    val docUrl = "$baseDocUrl/$currentUserUid" + (if (!apiKey.isNullOrBlank()) "?key=${apiKey.trim()}" else "")
                    // A failed single-document fetch is swallowed, and control falls through to
                    // the list error.
                    val docResponse = runCatching {
                        client.get(docUrl) { header(HttpHeaders.Authorization, "Bearer $token") }.body<String>()
                    }.getOrNull()
                    if (docResponse != null && !docResponse.contains("\"error\"")) {
                        val doc = json.decodeFromString<FirestoreDoc>(docResponse)
                        return@getOrElse parseDocumentsToTeams(listOf(doc))
                    }
                }
                // The thrown message shows the list response, not the single-document response.
                throw Exception("Firestore returned error: ${listResponse.take(300)}")
            }
        } finally {
            // The finally block closes the client on every exit path, including the early returns
            // from getOrElse and any thrown exception.
            client.close()
        }
    }.also { result ->
        result.exceptionOrNull()?.let { e -> println("[Firestore] listTeams: FAILED ${e.message}") }
        // This logging does not change the returned Result.
        result.getOrNull()?.let { teams -> println("[Firestore] listTeams: SUCCESS total ${teams.size} teams") }
    }
}
