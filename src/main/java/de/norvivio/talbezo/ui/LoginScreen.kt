package de.norvivio.talbezo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onSwitchToSignUp: () -> Unit,
    onLoginClick: (email: String, password: String) -> Unit,
    isLoading: Boolean,
    errorMessage: String?,
    onDismissError: () -> Unit,
    isConfigured: Boolean,
) {
    AuthForm(
        title = "Sign in to Talbezo",
        submitLabel = "Sign in",
        switchLabel = "No account yet? Sign up",
        onSubmit = onLoginClick,
        onSwitch = onSwitchToSignUp,
        isLoading = isLoading,
        errorMessage = errorMessage,
        onDismissError = onDismissError,
        notice = if (isConfigured) null else "FIREBASE_API_KEY is not set: signing in is not possible.",
    )
}

/**
 * Email and password form shared by the sign-in and sign-up screens; the main button shows a
 * progress indicator and takes no second click while isLoading.
 */
@Composable
internal fun AuthForm(
    title: String,
    submitLabel: String,
    switchLabel: String,
    onSubmit: (email: String, password: String) -> Unit,
    onSwitch: () -> Unit,
    isLoading: Boolean,
    errorMessage: String?,
    onDismissError: () -> Unit,
    notice: String? = null,
) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary)
        notice?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error) }
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Email") },
            singleLine = true,
            modifier = Modifier.width(320.dp)
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.width(320.dp)
        )
        Button(onClick = { onSubmit(email, password) }, enabled = !isLoading, modifier = Modifier.width(320.dp)) {
            if (isLoading) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            else Text(submitLabel)
        }
        errorMessage?.let { error ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.width(320.dp)) {
                Text(
                    error,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = onDismissError) { Text("Dismiss") }
            }
        }
        TextButton(onClick = onSwitch, enabled = !isLoading) { Text(switchLabel) }
    }
}
