/*
 * Shared helpers for the tests: a local Firebase server started once per JVM, a fixed-answer HTTP
 * server for error paths, builders for workbooks, PDFs and sample data, and ways to drive a real
 * Compose window. FirebaseStub sets the FIREBASE_* system properties in its init, and
 * withFakeFirebase swaps FIREBASE_EMULATOR_HOST only for the length of its block. waitFor,
 * waitForText and answerFileChooser poll in 100 ms steps, because windows and choosers run on the
 * Swing event thread.
 */
package de.norvivio.talbezo

import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.sun.net.httpserver.HttpServer
import de.norvivio.talbezo.auth.AuthProvider
import de.norvivio.talbezo.auth.AuthUser
import de.norvivio.talbezo.excel.ExcelReadResult
import de.norvivio.talbezo.excel.Position
import de.norvivio.talbezo.excel.Project
import de.norvivio.talbezo.excel.Wohnung
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import javax.accessibility.AccessibleContext
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/**
 * This one password serves every account that signUpNewUser creates.
 */
const val PASSWORD = "secret1"
const val FIREBASE_PROJECT = "talbezo-test"
/**
 * The counter keeps generated emails unique within the JVM, and nanoTime keeps them apart across
 * runs against the same state.
 */
private val emails = AtomicInteger()

/** The Firebase stand-in of stubs/, started once per test JVM on a free port with a fresh state file. */
object FirebaseStub {
    // The process id in the path keeps test JVMs from sharing a state file or log.
    private val dir = File("target/firebase-stub-${ProcessHandle.current().pid()}")
    private val stateFile = File(dir, "state.json")
    val filesDir = File(dir, "files")

    init {
        // Clears a leftover directory from an earlier process with the same id.
        dir.deleteRecursively()
        filesDir.mkdirs()
        // Binding port 0 lets the OS pick a free port, which is released right away for the server
        // to take.
        val port = ServerSocket(0).use { it.localPort }
        // Both paths are relative, so python3 must be on the PATH and the tests must run from the
        // project root.
        val process = ProcessBuilder("python3", "stubs/firebase_stub.py", "$port", stateFile.path, filesDir.path)
            .redirectErrorStream(true).redirectOutput(File(dir, "log.txt")).start()
        // Kills the server when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Tries to connect up to 100 times, 100 ms apart, which is about 10 s in total.
        for (attempt in 1..100) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) break
            Thread.sleep(100)
        }
        // These properties are set only after the port accepts a connection.
        System.setProperty("FIREBASE_API_KEY", "test-key")
        System.setProperty("FIREBASE_PROJECT_ID", FIREBASE_PROJECT)
        System.setProperty("FIREBASE_EMULATOR_HOST", "127.0.0.1:$port")
    }

    /** Starts the next test from an empty cloud. */
    fun reset() = stateFile.delete()

    // The state file is read fresh on each call. Reading it after reset, before the server writes
    // it again, throws because the file is missing.
    fun state(): JsonObject = Json.parseToJsonElement(stateFile.readText()).jsonObject

    // With no key, the whole section is returned. A key that is absent gives an empty object, and
    // a section name that is absent throws through !!.
    fun section(name: String, key: String? = null): JsonObject =
        state()[name]!!.jsonObject.let { s -> key?.let { s[it]?.jsonObject ?: JsonObject(emptyMap()) } ?: s }

    /** Adds fields to a stored appointment record, as the teams' field app would. */
    fun addToAppointment(id: String, fields: Map<String, JsonElement>) {
        // Reads, changes and rewrites the whole state file. Given fields replace stored fields
        // that have the same name.
        val state = state()
        val appointments = state["appointments"]!!.jsonObject
        val record = JsonObject(appointments[id]!!.jsonObject + fields)
        stateFile.writeText(JsonObject(state + ("appointments" to JsonObject(appointments + (id to record)))).toString())
    }
}

/** Removes the local database under the test user.home. */
fun resetLocalData() {
    // delete simply returns false when no database file exists yet.
    File(System.getProperty("user.home"), ".talbezo/talbezo.db").delete()
}

/** Signs a new account up through the program's repository; the user is then signed in. */
fun signUpNewUser(): AuthUser = runBlocking {
    val repository = AuthProvider.authRepository
    // Signing up also signs the user in, so currentUser is non-null afterwards.
    repository.signUp("user${emails.incrementAndGet()}-${System.nanoTime()}@example.com", PASSWORD).getOrThrow()
    repository.currentUser.value!!
}

fun newEmail() = "new${emails.incrementAndGet()}-${System.nanoTime()}@example.com"

/**
 * waitUntil throws if the text has not appeared within 20 s.
 */
fun ComposeContentTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Shows content in a real window, as main() does, hands it to block and closes it afterwards. */
fun inWindow(content: @Composable () -> Unit, block: (ComposeWindow) -> Unit) {
    // The window is assigned on the event thread, and invokeAndWait blocks until then, so it is
    // set before block runs.
    lateinit var window: ComposeWindow
    SwingUtilities.invokeAndWait {
        window = ComposeWindow()
        window.setContent { content() }
        window.setSize(900, 700)
        window.isVisible = true
    }
    try {
        block(window)
    } finally {
        // Disposal also happens on the event thread, even when block throws.
        SwingUtilities.invokeAndWait { window.dispose() }
    }
}

fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        // Throws IllegalStateException once 20 s have passed without the condition.
        check(System.currentTimeMillis() < deadline) { "Condition still not met after 20 s" }
        Thread.sleep(100)
    }
}

/**
 * Depth-first, with c itself first.
 */
fun components(c: Component): List<Component> =
    listOf(c) + ((c as? Container)?.components?.flatMap { components(it) } ?: emptyList())

/**
 * Searches the accessibility tree depth-first and returns the first context that matches.
 */
private fun accessible(context: AccessibleContext, found: (AccessibleContext) -> Boolean): AccessibleContext? =
    if (found(context)) context
    else (0 until context.accessibleChildrenCount).firstNotNullOfOrNull { i ->
        context.getAccessibleChild(i)?.accessibleContext?.let { accessible(it, found) }
    }

/** Clicks the window's control of that name through its accessibility tree. */
fun click(window: ComposeWindow, name: String) = SwingUtilities.invokeAndWait {
    // Throws through !! when no control has that name together with an action, then runs the
    // control's first action.
    accessible(window.accessibleContext) { it.accessibleName == name && it.accessibleAction != null }!!
        .accessibleAction.doAccessibleAction(0)
}

fun waitForText(window: ComposeWindow, text: String) = waitFor {
    var shown = false
    // The tree is read on the event thread, and names are matched by substring.
    SwingUtilities.invokeAndWait { shown = accessible(window.accessibleContext) { it.accessibleName?.contains(text) == true } != null }
    shown
}

/** Answers the next file chooser that shows, as a user would: picks the file, or cancels with null. */
fun answerFileChooser(file: File?) {
    // The thread is a daemon so it cannot keep the JVM alive. It must be started before the action
    // that opens the chooser, and it polls 300 times, 100 ms apart (30 s), then ends without
    // error.
    thread(isDaemon = true) {
        repeat(300) {
            val chooser = Window.getWindows().filter { it.isShowing }.firstNotNullOfOrNull { findChooser(it) }
            if (chooser != null) {
                // The selection is changed on the event thread, as Swing requires.
                SwingUtilities.invokeLater {
                    if (file == null) chooser.cancelSelection() else {
                        chooser.selectedFile = file
                        chooser.approveSelection()
                    }
                }
                return@thread
            }
            Thread.sleep(100)
        }
    }
}

private fun findChooser(c: Component): JFileChooser? =
    c as? JFileChooser ?: (c as? Container)?.components?.firstNotNullOfOrNull { findChooser(it) }

/** Writes a one-sheet workbook; a null row is left empty, a text from "=" on is a formula. */
fun writeSheet(file: File, headers: List<String>?, rows: List<List<Any?>?>): File {
    XSSFWorkbook().use { wb ->
        val sheet = wb.createSheet("Haus")
        // The header takes row 0, so data row i goes to sheet row i + 1.
        headers?.let { h -> sheet.createRow(0).let { r -> h.forEachIndexed { i, t -> r.createCell(i).setCellValue(t) } } }
        rows.forEachIndexed { i, row ->
            val r = row?.let { sheet.createRow(i + 1) } ?: return@forEachIndexed
            // A null or any other value type leaves its cell absent.
            row.forEachIndexed { c, v ->
                when (v) {
                    is Number -> r.createCell(c).setCellValue(v.toDouble())
                    is String -> if (v.startsWith("=")) r.createCell(c).setCellFormula(v.drop(1)) else r.createCell(c).setCellValue(v)
                }
            }
        }
        // Evaluating the formulas stores their results in the file, next to the formulas.
        wb.creationHelper.createFormulaEvaluator().evaluateAll()
        file.outputStream().use { wb.write(it) }
    }
    return file
}

/** A real sheet: headers with line breaks, Typ/Telefon pairs after Nachname, an empty row inside. */
fun buildingSheet(file: File): File = writeSheet(
    file,
    listOf("nach\nWohnung", "Position", "Stückzahl", "Nummer:\nGeschoss", "Wohnung\nMieter", "Raum", "Beschreibung",
        "Anschlag", "Typ", "Innen\nbreite", "Innen\nhöhe", "Luft\nlinks", "Anrede", "Vorname", "Nachname",
        "Typ", "Telefon", "Typ", "Telefon"),
    listOf(
        listOf("1", 1, 1, "EG", "Müller", "Küche", "Dreh-Kipp", "DIN L", "F1", 1000, 1200, 10, "Frau", "Anna", "Müller",
            "Mobil", "0170 1", "Festnetz", "030 2"),
        listOf("1", 2, 2, "EG", "Müller", "Bad", "Kipp", "DIN R", "F2", 600, 800, null, "Herr", "Max", "Meier", "Mobil", "9"),
        null,
        listOf("2", 1, 1, "1. OG", "Schmidt", "Wohnen", "Fest", "-", "F3", 1500, 1400, null, null, null, "Schmidt",
            null, null, null, "031 3"),
    )
)

/** A small project of one Wohnung with one Position. */
fun sampleProject(id: Long, name: String = "Haus $id") = ExcelReadResult(
    Project(id, name),
    listOf(Wohnung(id * 10 + 1, id, "1", "EG", "Müller", "Frau", "Anna", "Müller", null)),
    listOf(Position(id * 10 + 2, id, id * 10 + 1, 1.0, 1.0, "Küche", "Dreh-Kipp", "DIN L", "F1", 1000.0, 1200.0, null, null, null)),
    "Sample"
)

fun onePagePdf(file: File): File {
    file.parentFile.mkdirs()
    PDDocument().use { it.addPage(PDPage()); it.save(file) }
    return file
}

/**
 * Serves fixed answers on this machine in place of Firebase, keyed by a part of the request path, for
 * the error paths that the stand-in has no reason to give.
 */
fun <T> withFakeFirebase(answers: Map<String, Pair<Int, String>>, block: () -> T): T {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
        val (code, body) = answers.entries.firstOrNull { exchange.requestURI.path.contains(it.key) }?.value
            ?: (404 to """{"error":{"code":404,"message":"not found"}}""")
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    // The previous host is restored afterwards. System.setProperty rejects null, so a missing
    // value comes back as "".
    val previous = System.getProperty("FIREBASE_EMULATOR_HOST")
    System.setProperty("FIREBASE_EMULATOR_HOST", "127.0.0.1:${server.address.port}")
    try {
        return block()
    } finally {
        System.setProperty("FIREBASE_EMULATOR_HOST", previous ?: "")
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0)
    }
}
