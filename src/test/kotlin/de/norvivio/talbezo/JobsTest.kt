package de.norvivio.talbezo

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import de.norvivio.talbezo.auth.AuthProvider
import de.norvivio.talbezo.auth.AuthUser
import de.norvivio.talbezo.excel.AppointmentAssignment
import de.norvivio.talbezo.excel.ExcelReadResult
import de.norvivio.talbezo.excel.TALBEZO_EXCEL_HEADERS
import de.norvivio.talbezo.excel.loadAppointments
import de.norvivio.talbezo.excel.persistTalbezoData
import de.norvivio.talbezo.excel.saveAppointment
import de.norvivio.talbezo.firestore.Team
import de.norvivio.talbezo.firestore.buildAppointmentId
import de.norvivio.talbezo.firestore.registerTeam
import de.norvivio.talbezo.firestore.saveTalbezoProjectToCloud
import de.norvivio.talbezo.firestore.syncProjectDataToFirebase
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.ZoneId
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** One test a job of ../shared/jobs.md, driven through App() as a user runs it, against the stand-in. */
class JobsTest {
    @get:Rule
    val rule = createComposeRule()
    private val repository = AuthProvider.authRepository
    private val tmp: File = Files.createTempDirectory("talbezo-jobs").toFile()

    @Before
    fun setUp() {
        FirebaseStub.reset()
        resetLocalData()
        repository.signOut()
    }

    private fun enterCredentials(email: String, password: String) {
        rule.onNodeWithText("Email").performTextReplacement(email)
        rule.onNodeWithText("Password").performTextReplacement(password)
    }

    private fun millis(date: String) =
        LocalDate.parse(date, java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"))
            .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** A project on this device and in the cloud, opened in the planner from Home. */
    private fun openPlanner(user: AuthUser, project: ExcelReadResult = sampleProject(7)) {
        persistTalbezoData(project)
        runBlocking {
            registerTeam(user.uid, user.email!!, user.idToken)
            saveTalbezoProjectToCloud(project.project, project.wohnungen, project.positionen, emptyList(), user.idToken).getOrThrow()
        }
        rule.setContent { App() }
        rule.waitForText(project.project.sheetName)
        rule.onNodeWithText(project.project.sheetName).performClick()
        rule.waitForText(user.email!!)
    }

    /** An appointment saved here and synced to the cloud, as the planner leaves it. */
    private fun seedAppointment(user: AuthUser, project: ExcelReadResult, date: String): AppointmentAssignment {
        val a = AppointmentAssignment(user.email!!, user.email!!, project.wohnungen[0].id, millis(date), 8, 0, null, null,
            listOf(project.positionen[0].id))
        runBlocking {
            saveAppointment(project.project.id, a)
            syncProjectDataToFirebase(project.project, project.wohnungen, project.positionen, listOf(a), user.idToken) { user.uid }.getOrThrow()
        }
        return a
    }

    private fun cloudId(user: AuthUser, project: ExcelReadResult, a: AppointmentAssignment) =
        buildAppointmentId(project.project.id, user.uid, a.wohnungId, a.dateMillis)

    @Test
    fun signUpShowsHomeAndTheServersErrorUntilDismissed() {
        val existing = signUpNewUser().email!!
        repository.signOut()
        rule.setContent { App() }
        rule.onNodeWithText("No account yet? Sign up").performClick()
        enterCredentials(existing, PASSWORD)
        rule.onNodeWithText("Sign up").performClick()
        rule.waitForText("EMAIL_EXISTS")
        rule.onNodeWithText("Dismiss").performClick()
        rule.onNodeWithText("EMAIL_EXISTS").assertDoesNotExist()
        val email = newEmail()
        enterCredentials(email, PASSWORD)
        rule.onNodeWithText("Sign up").performClick()
        rule.waitForText("Welcome")
        rule.onNodeWithText(email).assertExists()
    }

    @Test
    fun signInShowsWelcomeAndAWrongPasswordsError() {
        val email = signUpNewUser().email!!
        repository.signOut()
        rule.setContent { App() }
        enterCredentials(email, "wrong-password")
        rule.onNodeWithText("Sign in").performClick()
        rule.waitForText("INVALID_PASSWORD")
        enterCredentials(email, PASSWORD)
        rule.onNodeWithText("Sign in").performClick()
        rule.waitForText("Welcome")
        rule.onNodeWithText(email).assertExists()
    }

    @Test
    fun signingInRegistersTheTeamDocument() {
        val user = signUpNewUser()
        rule.setContent { App() }
        rule.waitUntil(20_000) { FirebaseStub.section("teams").containsKey(user.uid) }
        val fields = FirebaseStub.section("teams", user.uid)["fields"]!!.jsonObject
        assertEquals(user.email, fields["email"]!!.jsonObject["stringValue"]!!.jsonPrimitive.content)
        assertTrue(runBlocking { registerTeam(user.uid, user.email!!, "expired-token") }.isFailure)
    }

    @Test
    fun signOutReturnsToSignIn() {
        signUpNewUser()
        rule.setContent { App() }
        rule.onNodeWithText("Sign out").performClick()
        rule.waitForText("Sign in to Talbezo")
    }

    @Test
    fun savedProjectsAreListedAndOpen() {
        signUpNewUser()
        persistTalbezoData(sampleProject(3))
        rule.setContent { App() }
        rule.waitForText("Haus 3")
        rule.onNodeWithText("Haus 3").performClick()
        rule.waitForText("Loaded from database")
        rule.onNodeWithText("Pos 1 · 1 Stk · Küche", substring = true).assertExists()
    }

    @Test
    fun removeDeletesOnThisDeviceAndInTheCloudOnceDeleteIsTyped() {
        val user = signUpNewUser()
        val project = sampleProject(4)
        persistTalbezoData(project)
        runBlocking { saveTalbezoProjectToCloud(project.project, project.wohnungen, project.positionen, emptyList(), user.idToken).getOrThrow() }
        rule.setContent { App() }
        rule.waitForText("Haus 4")
        rule.onNodeWithText("Remove").performClick()
        rule.onNodeWithText("Delete Everything").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextReplacement("delete")
        rule.onNodeWithText("Delete Everything").assertIsEnabled().performClick()
        rule.waitForText("No saved projects. Import an Excel file to get started.")
        assertTrue(FirebaseStub.section("projects", user.uid).isEmpty())
    }

    @Test
    fun syncFromCloudBringsTheCloudsProjects() {
        val user = signUpNewUser()
        persistTalbezoData(sampleProject(5, "Only here"))
        val cloud = sampleProject(6, "From cloud")
        runBlocking { saveTalbezoProjectToCloud(cloud.project, cloud.wohnungen, cloud.positionen, emptyList(), user.idToken).getOrThrow() }
        rule.setContent { App() }
        rule.waitForText("Only here")
        rule.onNodeWithText("Sync from cloud").performClick()
        rule.waitForText("Synced 1 project(s) from cloud.")
        rule.onNodeWithText("From cloud").assertExists()
    }

    @Test
    fun anEmptyDeviceLoadsTheCloudsProjects() {
        val user = signUpNewUser()
        val cloud = sampleProject(8, "Cloud only")
        runBlocking { saveTalbezoProjectToCloud(cloud.project, cloud.wohnungen, cloud.positionen, emptyList(), user.idToken).getOrThrow() }
        rule.setContent { App() }
        rule.waitForText("Loaded 1 project(s) from cloud.")
        rule.onNodeWithText("Cloud only").assertExists()
    }

    @Test
    fun excelExportWritesTheHeadersOrSaysCancelled() {
        signUpNewUser()
        rule.setContent { App() }
        answerFileChooser(null)
        rule.onNodeWithText("Excel export").performClick()
        rule.waitForText("Cancelled")
        answerFileChooser(File(tmp, "export"))
        rule.onNodeWithText("Excel export").performClick()
        rule.waitForText("Exported to", substring = true)
        val headers = XSSFWorkbook(File(tmp, "export.xlsx")).use { wb -> wb.getSheetAt(0).getRow(0).map { it.stringCellValue } }
        assertEquals(TALBEZO_EXCEL_HEADERS, headers)
    }

    @Test
    fun thePlannerListsTheTeamsOrTheirLoadError() {
        val user = signUpNewUser()
        openPlanner(user)
        rule.onNodeWithText(user.email!!).assertExists()
        rule.onNodeWithText("Back").performClick()
        System.setProperty("FIREBASE_PROJECT_ID", "")
        try {
            rule.onNodeWithText("Haus 7").performClick()
            rule.waitForText("Teams could not be loaded: FIREBASE_PROJECT_ID not set")
        } finally {
            System.setProperty("FIREBASE_PROJECT_ID", FIREBASE_PROJECT)
        }
    }

    @Test
    fun assignSavesTheAppointmentHereAndInTheCloud() {
        val user = signUpNewUser()
        val project = sampleProject(9)
        openPlanner(user, project)
        rule.onAllNodesWithText("Date")[0].performTextReplacement("15.01.2027")
        rule.onAllNodesWithText("Start")[0].performTextReplacement("08:30")
        rule.onAllNodesWithText("Assign")[0].performClick()
        rule.waitForText("Synced to Firebase.")
        val saved = runBlocking { loadAppointments(9) }.single()
        assertEquals(listOf(millis("15.01.2027"), 8L, 30L), listOf(saved.dateMillis, saved.startHour!!.toLong(), saved.startMinute!!.toLong()))
        assertTrue(FirebaseStub.section("appointments").containsKey(cloudId(user, project, saved)))
        rule.waitUntil(20_000) {
            FirebaseStub.section("projects", user.uid)["9"]?.let { (it as JsonObject)["appointments"]!!.jsonArray.size } == 1
        }
        rule.onNodeWithText("Back").performClick()
        rule.waitForText("Haus 9")
        rule.onNodeWithText("Haus 9").performClick()
        rule.waitForText("15.01.2027 08:30", substring = true)
    }

    @Test
    fun editingTheDateMovesTheAppointmentHereAndInTheCloud() {
        val user = signUpNewUser()
        val project = sampleProject(10)
        val old = seedAppointment(user, project, "15.01.2027")
        openPlanner(user, project)
        rule.onNodeWithText("Edit").performClick()
        rule.onAllNodesWithText("Date")[0].performTextReplacement("16.01.2027")
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(20_000) { runBlocking { loadAppointments(10) }.map { it.dateMillis } == listOf(millis("16.01.2027")) }
        rule.waitUntil(20_000) {
            FirebaseStub.section("appointments").keys == setOf(cloudId(user, project, old.copy(dateMillis = millis("16.01.2027"))))
        }
    }

    @Test
    fun deleteRemovesTheAppointmentHereAndInTheCloud() {
        val user = signUpNewUser()
        val project = sampleProject(11)
        val a = seedAppointment(user, project, "15.01.2027")
        openPlanner(user, project)
        rule.onNodeWithText("Delete").performClick()
        rule.waitForText("Appointment deleted from Firebase.")
        assertTrue(runBlocking { loadAppointments(11) }.isEmpty())
        assertTrue(!FirebaseStub.section("appointments").containsKey(cloudId(user, project, a)))
    }

    @Test
    fun thePlannerShowsAnAppointmentsPhotosAndPdfs() {
        val user = signUpNewUser()
        val project = sampleProject(12)
        val a = seedAppointment(user, project, "15.01.2027")
        val url = "https://firebasestorage.googleapis.com/v0/b/bucket/o/"
        FirebaseStub.addToAppointment(cloudId(user, project, a), mapOf(
            "urlsBefore" to JsonArray(listOf(JsonPrimitive("${url}b.jpg?alt=media"))),
            "urlsPdfs" to JsonArray(listOf(JsonPrimitive("${url}p.pdf?alt=media"))),
            "fenster" to JsonObject(mapOf("${project.positionen[0].id}" to JsonObject(mapOf(
                "urlsAfter" to JsonArray(listOf(JsonPrimitive("${url}f.jpg?alt=media")))))))
        ))
        openPlanner(user, project)
        rule.waitForText("Photos: 1 before, 0 after, 1 PDF(s)")
        rule.onNodeWithText("PDF 1").assertExists()
        rule.onNodeWithText("Fenster Pos 1 after 1").assertExists()
    }

    @Test
    fun backLeavesThePlannerForHome() {
        openPlanner(signUpNewUser())
        rule.onNodeWithText("Back").performClick()
        rule.waitForText("Welcome")
    }
}
