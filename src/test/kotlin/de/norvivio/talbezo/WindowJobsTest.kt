package de.norvivio.talbezo

import de.norvivio.talbezo.excel.loadProjects
import de.norvivio.talbezo.ui.PdfViewerOverlay
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.Test

/**
 * Jobs in a real window, as main() shows them, in a class without the Compose test rule: job 16's PDF
 * pages are Swing panels, which the rule can't host, and job 6's upload, launched as HomeScreen leaves the
 * composition, finished under the rule (even around a window) where the program cancelled it.
 */
class WindowJobsTest {
    private val tmp: File = Files.createTempDirectory("talbezo-window").toFile()

    @Test
    fun importExcelOpensThePlannerAndSavesTheProjectToTheCloud() {
        // This class has no @Before, so the test resets both stores itself.
        FirebaseStub.reset()
        resetLocalData()
        val user = signUpNewUser()
        inWindow({ App() }) { window ->
            waitForText(window, "Import Excel")
            // Cancelling the chooser first must show the read-failed message.
            answerFileChooser(null)
            click(window, "Import Excel")
            waitForText(window, "No file selected or read failed.")
            answerFileChooser(buildingSheet(File(tmp, "haus.xlsx")))
            click(window, "Import Excel")
            // "Haus" is the sheet name that writeSheet gives: 3 positions in 2 Wohnungen.
            waitForText(window, "Read 3 positions, 2 Wohnungen from \"Haus\"")
            waitForText(window, "Wohnung 2")
            // The upload runs in the background. The test waits until the user's projects hold one
            // entry.
            waitFor { FirebaseStub.section("projects", user.uid).size == 1 }
        }
        assertEquals(listOf("Haus"), runBlocking { loadProjects() }.map { it.sheetName })
    }

    @Test
    fun thePdfViewerRendersTheStoredPdfAndSavesIt() {
        val pdf = onePagePdf(File(FirebaseStub.filesDir, "pdfs/protocol.pdf"))
        val saved = File(tmp, "saved")
        inWindow({
            // "pdfs%2Fprotocol.pdf" is the URL-encoded form of pdfs/protocol.pdf, the file written
            // above.
            PdfViewerOverlay("https://firebasestorage.googleapis.com/v0/b/bucket/o/pdfs%2Fprotocol.pdf?alt=media", {})
        }) { window ->
            waitFor { components(window).any { it.javaClass.name.contains("createSwingPanel") } }
            answerFileChooser(saved)
            click(window, "Save PDF")
            // The saved file gets ".pdf" added to the chosen name. An equal length marks a
            // complete copy.
            waitFor { File(saved.path + ".pdf").length() == pdf.length() }
        }
    }
}
