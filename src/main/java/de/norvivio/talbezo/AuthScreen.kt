package de.norvivio.talbezo

/**
 * Private, so only code in this file can switch between Login and SignUp.
 */
private enum class AuthScreen {
    Login, SignUp
}
