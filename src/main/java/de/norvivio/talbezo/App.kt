/*
 * Root composable that chooses the screen from the signed-in user and the import state: login or
 * sign-up while nobody is signed in, the home screen once signed in, and an import overview after
 * an Excel import. The current user is collected from a shared auth repository, so signing in or
 * out recomposes and switches screens without explicit navigation. Two effects keyed on the user
 * id run beside the UI: one registers a team for each newly signed-in user, and one loads the team
 * list while an import result is shown. Login and sign-up share one loading flag and one error
 * message.
 */
package de.norvivio.talbezo

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import de.norvivio.talbezo.auth.AuthProvider
import de.norvivio.talbezo.excel.ExcelReadResult
import de.norvivio.talbezo.firestore.Team
import de.norvivio.talbezo.firestore.listTeams
import de.norvivio.talbezo.firestore.registerTeam
import de.norvivio.talbezo.ui.HomeScreen
import de.norvivio.talbezo.ui.ImportDataScreen
import de.norvivio.talbezo.ui.LoginScreen
import de.norvivio.talbezo.ui.SignUpScreen
import kotlinx.coroutines.launch

@Preview
@Composable
fun App() {
    val authRepository = AuthProvider.authRepository
    val currentUser by authRepository.currentUser.collectAsState()
    var authScreen by remember { mutableStateOf(AuthScreen.Login) }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Resetting to Login on sign-in means a later sign-out lands on the login form rather than on
    // the sign-up form last used.
    LaunchedEffect(currentUser) {
        if (currentUser != null) {
            authScreen = AuthScreen.Login // Reset when user becomes logged in
        }
    }

    // A non-null value switches a signed-in user to the import overview; HomeScreen sets it on
    // success and the overview's back action clears it.
    var importResult by remember { mutableStateOf<ExcelReadResult?>(null) }

    var teams by remember { mutableStateOf<List<Team>>(emptyList()) }
    var teamsLoadError by remember { mutableStateOf<String?>(null) }

    // Team registrieren – blockiert Login nicht
    LaunchedEffect(currentUser?.uid) {
        currentUser?.let { user ->
            runCatching {
                // Keyed only on the uid, so this runs once per newly signed-in user and not when
                // other user fields such as the token change.
                registerTeam(user.uid, user.email ?: "", user.idToken)
            }
            // Fehler ignorieren: Login trotzdem erfolgreich
        }
    }

    // Teams: bei Excel-Import-Übersicht laden, mit erneuertem Token (sonst aktueller Token)
    LaunchedEffect(importResult, currentUser?.uid) {
        // Only the error is cleared here; the previously loaded list stays in teams.
        if (importResult == null || currentUser == null) {
            teamsLoadError = null
            return@LaunchedEffect
        }
        // Reads the repository's latest user at this moment; if a sign-out has happened meanwhile,
        // the load is skipped.
        val user = authRepository.currentUser.value ?: return@LaunchedEffect
        // A refreshed token is preferred; if the refresh yields null, the token stored on the user
        // is used instead.
        val token = authRepository.refreshIdToken() ?: user.idToken
        val result = listTeams(token, user.uid)
        teams = result.getOrElse { emptyList() }
        // On success both sides are null, which clears the error; on failure a blank or missing
        // message falls back to the exception's toString().
        teamsLoadError = result.exceptionOrNull()?.message?.takeIf { it.isNotBlank() }
            ?: result.exceptionOrNull()?.toString()
    }

    MaterialTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            when {
                // Branch order matters: the import check must come before the plain signed-in
                // case, or the overview would never be reached.
                currentUser != null && importResult != null -> {
                    ImportDataScreen(
                        result = importResult!!,
                        teams = teams,
                        loadError = teamsLoadError,
                        onBack = {
                            importResult = null
                        },
                        authRepository = authRepository
                    )
                }
                currentUser != null -> {
                    HomeScreen(
                        userEmail = currentUser?.email,
                        onSignOut = {
                            authRepository.signOut()
                        },
                        onImportSuccess = { importResult = it },
                        authRepository = authRepository
                    )
                }
                // authScreen only decides between the two forms once no user is signed in.
                authScreen == AuthScreen.Login -> {
                    LoginScreen(
                        onLoginSuccess = {},
                        onSwitchToSignUp = { authScreen = AuthScreen.SignUp; errorMessage = null },
                        onLoginClick = { email, password ->
                            errorMessage = null
                            isLoading = true
                            scope.launch {
                                // Success needs no handling here; the screen changes only once
                                // currentUser becomes non-null.
                                val result = authRepository.signIn(email, password)
                                result.exceptionOrNull()?.let { errorMessage = it.message }
                                // isLoading is cleared after both success and failure, so the form
                                // is usable again.
                                isLoading = false
                            }
                        },
                        isLoading = isLoading,
                        errorMessage = errorMessage,
                        onDismissError = { errorMessage = null },
                        isConfigured = authRepository.isConfigured
                    )
                }
                else -> {
                    SignUpScreen(
                        onSignUpSuccess = {},
                        onSwitchToLogin = { authScreen = AuthScreen.Login; errorMessage = null },
                        onSignUpClick = { email, password ->
                            errorMessage = null
                            isLoading = true
                            scope.launch {
                                // Same flow as login: only a failure message is stored, and
                                // success shows up through currentUser.
                                val result = authRepository.signUp(email, password)
                                result.exceptionOrNull()?.let { errorMessage = it.message }
                                isLoading = false
                            }
                        },
                        isLoading = isLoading,
                        errorMessage = errorMessage,
                        onDismissError = { errorMessage = null }
                    )
                }
            }
        }
    }
}
