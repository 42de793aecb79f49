/*
 * Tests the rules behind the program's jobs: reading Excel sheets, storing projects and
 * appointments locally, refreshing tokens, listing teams, syncing and deleting in the cloud, and
 * showing a PDF that fails to load. setUp gives each test an empty cloud state, no local database
 * file and a signed-out repository. Cloud calls go either to FirebaseStub or to withFakeFirebase,
 * which returns fixed bodies for error paths. Sheets reach readTalbezoExcel through a file chooser
 * that answerFileChooser answers from a background thread.
 */
package de.norvivio.talbezo

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import de.norvivio.talbezo.auth.AuthProvider
import de.norvivio.talbezo.auth.AuthRepository
import de.norvivio.talbezo.db.createTablesAndInsert
import de.norvivio.talbezo.db.deleteAppointmentFromDb
import de.norvivio.talbezo.db.deleteProjectFromDb
import de.norvivio.talbezo.db.loadAppointmentsFromDb
import de.norvivio.talbezo.db.loadProjectDataFromDb
import de.norvivio.talbezo.db.saveAppointmentToDb
import de.norvivio.talbezo.excel.AppointmentAssignment
import de.norvivio.talbezo.excel.ExcelReadResult
import de.norvivio.talbezo.excel.Project
import de.norvivio.talbezo.excel.loadProjects
import de.norvivio.talbezo.excel.persistTalbezoData
import de.norvivio.talbezo.excel.readTalbezoExcel
import de.norvivio.talbezo.firestore.Team
import de.norvivio.talbezo.firestore.listTeams
import de.norvivio.talbezo.firestore.saveTalbezoProjectToCloud
import de.norvivio.talbezo.firestore.syncProjectDataToFirebase
import de.norvivio.talbezo.ui.HomeScreenSyncAction
import de.norvivio.talbezo.ui.PdfViewerOverlay
import de.norvivio.talbezo.ui.deleteAndSyncAppointment
import de.norvivio.talbezo.ui.deleteProjectAndCloud
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest {
    /**
     * Only the PDF overlay test sets content on this rule; the other tests call program functions
     * directly.
     */
    @get:Rule
    val rule = createComposeRule()
    /**
     * JUnit 4 builds a new instance for each test method, so each test writes its sheets into a
     * directory of its own.
     */
    private val tmp: File = Files.createTempDirectory("talbezo-rules").toFile()

    @Before
    fun setUp() {
        // The first touch of FirebaseStub runs its init, which starts the server and sets the
        // FIREBASE_* system properties before any test code builds a request.
        FirebaseStub.reset()
        resetLocalData()
        // The repository reached through AuthProvider lives across tests, so a user signed in by
        // an earlier test would otherwise still be current.
        AuthProvider.authRepository.signOut()
    }

    /**
     * The answerer thread starts before the read so that it can find the chooser the read opens.
     * The result is null when the read fails, for example when the sheet has no header row.
     */
    private fun read(file: File) = answerFileChooser(file).let { readTalbezoExcel() }

    /**
     * Only the team and the Wohnung vary, and the team fills both of the first two fields. 31 is
     * the Wohnung id of sampleProject(3), which is 3 * 10 + 1.
     */
    private fun appointment(team: String, wohnungId: Long = 31) =
        AppointmentAssignment(team, team, wohnungId, 1_800_000_000_000, null, null, null, null)

    @Test
    fun excelReaderGroupsWohnungenAndReadsPhonePairsAndRowsAfterAnEmptyRow() {
        // buildingSheet leaves an empty row before the third data row, so the reader must go on
        // past that gap.
        val result = read(buildingSheet(File(tmp, "haus.xlsx")))!!
        // The two rows with nach Wohnung "1" fold into the first Wohnung, and the row after the
        // gap makes the second.
        val (first, second) = result.wohnungen
        assertEquals(listOf("Frau", "Anna", "Müller"), listOf(first.anrede, first.vorname, first.nachname))
        // Each Typ/Telefon pair becomes "Typ: Telefon", and the pairs are joined by ", ".
        assertEquals("Mobil: 0170 1, Festnetz: 030 2", first.typTelefon)
        // The second Wohnung has a Telefon with no Typ, so only the number "031 3" is kept.
        assertEquals(listOf("2", "1. OG", "Schmidt", "031 3"), listOf(second.nachWohnung, second.nummerGeschoss, second.wohnungMieter, second.typTelefon))
        // Positions F1 and F2 point to Wohnung "1", and F3 points to Wohnung "2".
        assertEquals(listOf(first.id, first.id, second.id), result.positionen.map { it.wohnungId })
        val pos = result.positionen[0]
        // Whole-number cells come back as doubles, and the Luft links column lands in verbrLinks.
        assertEquals(listOf(1.0, 1.0, 1000.0, 1200.0, 10.0), listOf(pos.position, pos.stueckzahl, pos.innenBreite, pos.innenHoehe, pos.verbrLinks))
        assertEquals(listOf("F1", "F2", "F3"), result.positionen.map { it.typ })
    }

    @Test
    fun excelReaderTakesHeadersWithoutLineBreaksAndNeedsAHeaderRow() {
        // These headers carry spaces where buildingSheet has line breaks, and both forms must map
        // to the same fields.
        val headers = listOf("nach Wohnung", "Nummer: Geschoss", "Wohnung Mieter", "Innen breite", "Luft rechts")
        val result = read(writeSheet(File(tmp, "flat.xlsx"), headers, listOf(listOf("4", "DG", "Kurz", 700, 5))))!!
        val w = result.wohnungen.single()
        assertEquals(listOf("4", "DG", "Kurz"), listOf(w.nachWohnung, w.nummerGeschoss, w.wohnungMieter))
        assertEquals(listOf(700.0, 5.0), result.positionen.single().let { listOf(it.innenBreite, it.verbrRechts) })
        // The same row without a header row gives null.
        assertNull(read(writeSheet(File(tmp, "headless.xlsx"), null, listOf(listOf("4", "DG")))))
        // writeSheet evaluates the formulas before saving, so the reader should yield "W4" and 700
        // rather than the formula text.
        val computed = read(writeSheet(File(tmp, "formulas.xlsx"), headers, listOf(listOf("=\"W\"&4", "DG", "Kurz", "=350*2", 5))))!!
        assertEquals("W4" to 700.0, computed.wohnungen.single().nachWohnung to computed.positionen.single().innenBreite)
    }

    @Test
    fun reimportReplacesRowsById() {
        // Reimporting with the same ids must update the Wohnung in place. A second row would make
        // the list ["Müller", "Neu"].
        val project = sampleProject(3)
        createTablesAndInsert(project)
        createTablesAndInsert(project.copy(wohnungen = project.wohnungen.map { it.copy(wohnungMieter = "Neu") }))
        assertEquals(listOf("Neu"), loadProjectDataFromDb(3)!!.wohnungen.map { it.wohnungMieter })
    }

    @Test
    fun appointmentsRoundTripAndAreDeletedByTheirFourPartKey() {
        createTablesAndInsert(sampleProject(3))
        val a = appointment("a@example.com")
        saveAppointmentToDb(3, a)
        saveAppointmentToDb(3, appointment("b@example.com"))
        // The stored appointment must come back equal in every field.
        assertEquals(a, loadAppointmentsFromDb(3).first { it.teamEmail == a.teamEmail })
        // teamName, startHour and positionIds differ from the stored record, yet it is still
        // deleted, so none of these three fields is part of the key.
        deleteAppointmentFromDb(3, a.copy(teamName = "other", startHour = 9, positionIds = listOf(1)))
        assertEquals(listOf("b@example.com"), loadAppointmentsFromDb(3).map { it.teamEmail })
    }

    @Test
    fun deletingAProjectRemovesItsWohnungenPositionenAndAppointments() {
        // Project 4 is a bystander that shows the delete stays within project 3.
        createTablesAndInsert(sampleProject(3))
        createTablesAndInsert(sampleProject(4))
        saveAppointmentToDb(3, appointment("a@example.com"))
        deleteProjectFromDb(3)
        assertNull(loadProjectDataFromDb(3))
        assertTrue(loadAppointmentsFromDb(3).isEmpty())
        // With the project row back, no Wohnung or Position of the old one is left.
        createTablesAndInsert(ExcelReadResult(Project(3, "Again"), emptyList(), emptyList(), ""))
        // The database is expected to delete Wohnungen and Positionen together with the project,
        // not leave them as orphans.
        assertTrue(loadProjectDataFromDb(3)!!.let { it.wohnungen.isEmpty() && it.positionen.isEmpty() })
        // Project 4 keeps its single Wohnung.
        assertEquals(1, loadProjectDataFromDb(4)!!.wohnungen.size)
    }

    /**
     * The sign-in answer carries refresh token r1, and the token endpoint answers with only an
     * id_token.
     */
    @Test
    fun refreshKeepsTheOldRefreshTokenWhenTheAnswerHasNone() = withFakeFirebase(
        mapOf(
            "accounts:signInWithPassword" to (200 to """{"idToken":"first","refreshToken":"r1","localId":"u1","email":"a@example.com"}"""),
            "v1/token" to (200 to """{"id_token":"fresh"}""")
        )
    ) {
        val repository = AuthRepository()
        runBlocking { repository.signIn("a@example.com", PASSWORD).getOrThrow() }
        assertEquals("fresh", runBlocking { repository.refreshIdToken() })
        // The id token is replaced, and the stored refresh token stays r1.
        assertEquals("fresh" to "r1", repository.currentUser.value!!.let { it.idToken to it.refreshToken })
    }

    @Test
    fun listTeamsFallsBackFromTheCallableToTheListToTheOwnDocument() {
        // The same 403 error body stands for every path that must fail.
        val error = 403 to """{"error":{"code":403,"message":"denied"}}"""
        val doc = """{"name":"projects/p/databases/(default)/documents/teams/u1","fields":{"email":{"stringValue":"a@example.com"},"teamName":{"stringValue":"Team A"}}}"""
        val teamA = listOf(Team("u1", "a@example.com", "Team A"))
        // The callable fails and the team list answers, so the list is used.
        val fromList = withFakeFirebase(mapOf("listTeamsHttp" to error, "documents/teams" to (200 to """{"documents":[$doc]}"""))) {
            runBlocking { listTeams("token", "u1") }
        }
        assertEquals(teamA, fromList.getOrThrow())
        // The own-document path contains both "teams/u1" and "documents/teams". withFakeFirebase
        // takes the first key that matches, in map order, so "teams/u1" must come first for the
        // document to be returned while the list still fails.
        val fromOwnDocument = withFakeFirebase(mapOf("listTeamsHttp" to error, "teams/u1" to (200 to doc), "documents/teams" to error)) {
            runBlocking { listTeams("token", "u1") }
        }
        assertEquals(teamA, fromOwnDocument.getOrThrow())
        // Here the own-document request also matches "documents/teams" and gets the error, so all
        // three paths fail.
        val failed = withFakeFirebase(mapOf("listTeamsHttp" to error, "documents/teams" to error)) {
            runBlocking { listTeams("token", "u1") }
        }
        assertTrue(failed.exceptionOrNull()!!.message!!.startsWith("Firestore returned error"))
    }

    @Test
    fun deletingAnAppointmentTriesTheEmailKeyedIdWhenTheTeamKeyedOneIsUnknown() {
        val user = signUpNewUser()
        val project = sampleProject(3)
        val a = appointment(user.email!!)
        // Synced before the team was known: the cloud id carries the email.
        runBlocking { syncProjectDataToFirebase(project.project, project.wohnungen, project.positionen, listOf(a), user.idToken) { null } }
        // The resolver returned null for the team, so exactly one record exists, under the id that
        // carries the email.
        assertEquals(1, FirebaseStub.section("appointments").size)
        runBlocking {
            // The team passed in has an empty name, so the team-keyed id cannot be found, and only
            // the email-keyed id can remove the record.
            deleteAndSyncAppointment(3, a, AuthProvider.authRepository, listOf(Team(user.uid, user.email!!, "")), project,
                mutableStateOf(false), mutableStateOf(null), mutableStateOf(emptyList()))
        }
        assertTrue(FirebaseStub.section("appointments").isEmpty())
    }

    @Test
    fun syncFromCloudRemovesLocalProjectsMissingThereAndReplacesPresentOnes() {
        val user = signUpNewUser()
        // Project 3 exists only locally, and project 4 exists locally under an older name.
        persistTalbezoData(sampleProject(3, "Only here"))
        persistTalbezoData(sampleProject(4, "Old name"))
        val cloud = sampleProject(4, "Cloud name")
        runBlocking { saveTalbezoProjectToCloud(cloud.project, cloud.wohnungen, cloud.positionen, emptyList(), user.idToken) }
        // The state starts as the local list, so the sync must both drop entries and rename them.
        val saved = mutableStateOf(runBlocking { loadProjects() })
        runBlocking { HomeScreenSyncAction(AuthProvider.authRepository, mutableStateOf(false), mutableStateOf(null), saved).syncFromCloud() }
        // Project 3 is gone because the cloud lacks it, and project 4 takes the cloud name.
        assertEquals(listOf(Project(4, "Cloud name")), saved.value)
        // The database holds the same list as the state.
        assertEquals(saved.value, runBlocking { loadProjects() })
    }

    @Test
    fun aFailedCloudDeleteStillDeletesLocallyAndKeepsTheDialogOpen() {
        signUpNewUser()
        val project = sampleProject(3).project
        persistTalbezoData(sampleProject(3))
        val toRemove = mutableStateOf<Project?>(project)
        val error = mutableStateOf<String?>(null)
        // An empty project id makes the cloud delete fail. The finally block restores it so that
        // later tests in this JVM still reach FirebaseStub.
        System.setProperty("FIREBASE_PROJECT_ID", "")
        try {
            runBlocking {
                deleteProjectAndCloud(AuthProvider.authRepository, project, mutableStateOf(false), error,
                    mutableStateOf(listOf(project)), toRemove, mutableStateOf("delete"))
            }
        } finally {
            System.setProperty("FIREBASE_PROJECT_ID", FIREBASE_PROJECT)
        }
        assertTrue(runBlocking { loadProjects() }.isEmpty())
        // The project stays selected for removal, which keeps the dialog open.
        assertEquals(project, toRemove.value)
        assertEquals("Firebase cleanup failed: FIREBASE_PROJECT_ID not set. Local data was removed.", error.value)
    }

    @Test
    fun aPdfThatCannotBeLoadedShowsTheErrorAndOpenInBrowser() {
        // No file named missing.pdf is written to FirebaseStub.filesDir, so the load fails.
        rule.setContent { PdfViewerOverlay("https://firebasestorage.googleapis.com/v0/b/bucket/o/missing.pdf?alt=media", {}) }
        // The load runs asynchronously, so the test polls for up to 20 s.
        rule.waitForText("Open in browser")
        rule.onNodeWithText("Could not load PDF", substring = true).assertExists()
    }
}
