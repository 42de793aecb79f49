package de.norvivio.talbezo

import androidx.compose.ui.awt.ComposeWindow
import de.norvivio.talbezo.ui.PdfViewerOverlay
import java.awt.Component
import java.awt.Container
import java.io.File
import java.nio.file.Files
import javax.accessibility.AccessibleContext
import javax.swing.SwingUtilities
import org.junit.Test

/** Job 16's viewer in a real window (its pages are Swing panels): the stored PDF is rendered and saved. */
class PdfViewerWindowTest {
    @Test
    fun thePdfViewerRendersTheStoredPdfAndSavesIt() {
        val pdf = onePagePdf(File(FirebaseStub.filesDir, "pdfs/protocol.pdf"))
        val saved = File(Files.createTempDirectory("talbezo-pdf").toFile(), "saved")
        lateinit var window: ComposeWindow
        SwingUtilities.invokeAndWait {
            window = ComposeWindow()
            window.setContent {
                PdfViewerOverlay("https://firebasestorage.googleapis.com/v0/b/bucket/o/pdfs%2Fprotocol.pdf?alt=media", {})
            }
            window.setSize(900, 700)
            window.isVisible = true
        }
        try {
            waitFor { components(window).any { it.javaClass.name.contains("createSwingPanel") } }
            answerFileChooser(saved)
            SwingUtilities.invokeAndWait { accessible(window.accessibleContext, "Save PDF")!!.accessibleAction.doAccessibleAction(0) }
            waitFor { File(saved.path + ".pdf").length() == pdf.length() }
        } finally {
            SwingUtilities.invokeAndWait { window.dispose() }
        }
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Condition still not met after 20 s" }
            Thread.sleep(100)
        }
    }

    private fun components(c: Component): List<Component> =
        listOf(c) + ((c as? Container)?.components?.flatMap { components(it) } ?: emptyList())

    private fun accessible(context: AccessibleContext, name: String): AccessibleContext? =
        if (context.accessibleName == name && context.accessibleAction != null) context
        else (0 until context.accessibleChildrenCount).firstNotNullOfOrNull { i ->
            context.getAccessibleChild(i)?.accessibleContext?.let { accessible(it, name) }
        }
}
