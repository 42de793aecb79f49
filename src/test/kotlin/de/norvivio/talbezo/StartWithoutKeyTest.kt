/*
 * Checks the app started with FIREBASE_API_KEY cleared: the sign-in screen shows that the key is
 * missing, and pressing Sign in reports it as not configured.
 */
package de.norvivio.talbezo

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test

/** Job 1, in a JVM of its own: the program started without FIREBASE_API_KEY. */
class StartWithoutKeyTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun startOpensSignInThatSaysTheKeyIsMissing() {
        // FirebaseStub would set the key again in its init, so it is cleared before App()
        // composes.
        System.clearProperty("FIREBASE_API_KEY")
        rule.setContent { App() }
        rule.onNodeWithText("FIREBASE_API_KEY is not set", substring = true).assertExists()
        rule.onNodeWithText("Sign in").performClick()
        rule.waitForText("Firebase API key not configured")
    }
}
