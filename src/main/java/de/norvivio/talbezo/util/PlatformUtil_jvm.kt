package de.norvivio.talbezo.util

import java.awt.Desktop
import java.net.URI

fun currentTimeMillis(): Long = System.currentTimeMillis()

/**
 * Opens the URL in the system browser: java.awt.Desktop where it can browse, else xdg-open.
 */
fun openUrl(url: String) {
    runCatching {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(url))
        } else {
            ProcessBuilder("xdg-open", url).start()
        }
    }.onFailure { println("Could not open $url: ${it.message}") }
}
