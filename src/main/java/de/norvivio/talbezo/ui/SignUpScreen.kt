package de.norvivio.talbezo.ui

import androidx.compose.runtime.Composable

@Composable
fun SignUpScreen(
    onSignUpSuccess: () -> Unit,
    onSwitchToLogin: () -> Unit,
    onSignUpClick: (email: String, password: String) -> Unit,
    isLoading: Boolean,
    errorMessage: String?,
    onDismissError: () -> Unit,
) {
    AuthForm(
        title = "Create a Talbezo account",
        submitLabel = "Sign up",
        switchLabel = "Already have an account? Sign in",
        onSubmit = onSignUpClick,
        onSwitch = onSwitchToLogin,
        isLoading = isLoading,
        errorMessage = errorMessage,
        onDismissError = onDismissError,
    )
}
