/*
 * Keeps the signed-in user as observable state and updates it from Firebase email and password
 * sign-in, sign-up and token refresh calls. Sign-in and sign-up go through one lazily built API
 * client, while refresh opens and closes its own HTTP client each time. All three write the shared
 * user state, which signOut clears. Refresh only works after a sign-in or sign-up that supplied a
 * refresh token.
 */
package de.norvivio.talbezo.auth

import de.norvivio.talbezo.firebase.getFirebaseApiKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AuthRepository {
    private val _currentUser = MutableStateFlow<AuthUser?>(null)
    val currentUser: StateFlow<AuthUser?> = _currentUser.asStateFlow()

    private val apiKey: String? get() = getFirebaseApiKey()
    /**
     * Built once on first use; if no API key exists then, it stays null for this repository's
     * lifetime even if a key appears later.
     */
    private val authApi by lazy { apiKey?.let { FirebaseAuthApi(createHttpClient(), it) } }

    val isConfigured: Boolean get() = apiKey != null

    suspend fun signIn(email: String, password: String): Result<Unit> {
        val api = authApi ?: return Result.failure(AuthException("Firebase API key not configured"))
        // A successful response without an ID token leaves the current user unchanged but still
        // returns success.
        return api.signInWithPassword(email, password).map { response ->
            response.idToken?.let { token ->
                val uid = response.localId ?: ""
                _currentUser.value = AuthUser(uid, response.email, token, response.refreshToken)
            }
        }
    }

    suspend fun signUp(email: String, password: String): Result<Unit> {
        val api = authApi ?: return Result.failure(AuthException("Firebase API key not configured"))
        return api.signUp(email, password).map { response ->
            response.idToken?.let { token ->
                val uid = response.localId ?: ""
                _currentUser.value = AuthUser(uid, response.email, token, response.refreshToken)
            }
        }
    }

    suspend fun refreshIdToken(): String? {
        val current = _currentUser.value ?: return null
        val refreshToken = current.refreshToken ?: return null
        val key = apiKey ?: return null
        // Any exception from the request or response handling becomes a null result.
        return runCatching {
            val response = createHttpClient().use { refreshIdToken(it, key, refreshToken) }
            val newToken = response.idToken
            if (newToken.isNullOrBlank()) {
                null
            } else {
                // Keeps the old refresh token when the response omits a new one; a user who signed
                // out meanwhile stays signed out.
                _currentUser.compareAndSet(current, current.copy(idToken = newToken, refreshToken = response.refreshToken ?: refreshToken))
                // Returned even when compareAndSet fails because the user changed meanwhile.
                newToken
            }
        }.getOrNull()
    }

    fun signOut() {
        _currentUser.value = null
    }
}
