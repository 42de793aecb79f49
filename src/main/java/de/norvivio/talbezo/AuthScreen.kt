package de.norvivio.talbezo

/**
 * Which of the two sign-in screens App shows: Login or SignUp.
 */
enum class AuthScreen {
    Login, SignUp
}
