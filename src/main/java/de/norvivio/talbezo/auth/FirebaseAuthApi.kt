/*
 * Sends email/password and refresh-token requests to the Google identity REST endpoints through a
 * shared Ktor client, passing the API key as a query parameter each time. Sign-in and sign-up go
 * through one generic JSON post that wraps every outcome in a Result, while refreshIdToken posts a
 * form body and lets request and decoding exceptions propagate to its caller.
 */
package de.norvivio.talbezo.auth

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Parameters
import io.ktor.http.contentType
import io.ktor.http.isSuccess

private const val BASE_URL = "https://identitytoolkit.googleapis.com/v1"
private const val SECURE_TOKEN_URL = "https://securetoken.googleapis.com/v1/token"

/**
 * Exchanges a refresh token for a fresh ID token.
 * Uses securetoken.googleapis.com (form-encoded body).
 */
suspend fun refreshIdToken(
    httpClient: HttpClient,
    apiKey: String,
    refreshToken: String
): RefreshTokenResponse =
    httpClient.post(SECURE_TOKEN_URL) {
        parameter("key", apiKey)
        setBody(
            FormDataContent(
                Parameters.build {
                    append("grant_type", "refresh_token")
                    append("refresh_token", refreshToken)
                }
            )
        )
    }.body()

/**
 * Email and password sign-in and sign-up; a non-2xx answer becomes a failure carrying the
 * server's error message, e.g. "EMAIL_EXISTS".
 */
class FirebaseAuthApi(private val httpClient: HttpClient, private val apiKey: String) {
    suspend fun signInWithPassword(email: String, password: String): Result<AuthResponse> =
        post("accounts:signInWithPassword", SignInRequest(email, password))

    suspend fun signUp(email: String, password: String): Result<AuthResponse> =
        post("accounts:signUp", SignUpRequest(email, password))

    // Inline and reified so setBody keeps the concrete request type for JSON serialization;
    // runCatching turns network, decoding and AuthException errors into a failed Result.
    private suspend inline fun <reified T> post(endpoint: String, request: T): Result<AuthResponse> = runCatching {
        val response = httpClient.post("$BASE_URL/$endpoint") {
            parameter("key", apiKey)
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (!response.status.isSuccess()) {
            // The error body is decoded in its own runCatching, so an unparsable or differently
            // shaped body falls back to the status text instead of replacing it.
            val error = runCatching { response.body<ErrorResponse>() }.getOrNull()?.error?.message
            throw AuthException(error ?: response.status.toString())
        }
        response.body<AuthResponse>()
    }
}
