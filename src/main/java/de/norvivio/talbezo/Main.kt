/*
 * Desktop entry point: opens one window showing App; closing it exits.
 */
package de.norvivio.talbezo

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "Talbezo") {
        App()
    }
}
