/*
 * Stores an imported project (its project row, wohnungen and positionen) and the project's
 * appointments in a SQLite file in the user's home directory, and reads them back. Each public
 * function opens its own JDBC connection through jdbcUrl(), which loads the driver and creates the
 * directory first, and closes it with use when done. Most functions run CREATE TABLE IF NOT EXISTS
 * for the tables they touch before using them, so they also work on a database that has never been
 * imported into. The import and project deletion each run in one transaction. Appointments are
 * keyed by project, team email, wohnung and date, with their position ids kept as comma-separated
 * text.
 */
package de.norvivio.talbezo.db

import de.norvivio.talbezo.excel.AppointmentAssignment
import de.norvivio.talbezo.excel.ExcelReadResult
import de.norvivio.talbezo.excel.Position
import de.norvivio.talbezo.excel.Project
import de.norvivio.talbezo.excel.Wohnung
import java.io.File
import java.sql.Connection
import java.sql.DriverManager

/**
 * File name only; dbFile() puts it inside the directory returned by dbPath().
 */
private const val DB_FILE = "talbezo.db"

/**
 * Returns the .talbezo directory under the user.home system property and creates it and any
 * missing parents. The Boolean result of mkdirs is ignored, so a directory that cannot be created
 * only shows up as an error when SQLite opens the file.
 */
private fun dbPath(): File {
    val dir = File(System.getProperty("user.home"), ".talbezo")
    dir.mkdirs()
    return dir
}

private fun dbFile(): File = File(dbPath(), DB_FILE)

private fun ensureSqliteDriverLoaded() {
    // Ensure the driver class is initialized in the JVM before using DriverManager
    try {
        // Attempt to load the SQLite JDBC driver explicitly
        Class.forName("org.sqlite.JDBC")
    } catch (_: ClassNotFoundException) {
        // If the driver is not on the classpath, DriverManager will raise a descriptive error later
    }
}

/**
 * Every public function gets its connection string from here, so the driver load and the directory
 * creation happen again before each connection is opened.
 */
private fun jdbcUrl(): String {
    ensureSqliteDriverLoaded()
    return "jdbc:sqlite:${dbFile().absolutePath}"
}

/**
 * The composite primary key means an INSERT OR REPLACE with the same project, team email, wohnung
 * and date overwrites the existing row instead of adding a second one. It is run on each
 * connection that reads, writes or deletes appointments, and by the import.
 */
private fun ensureAppointmentTable(conn: Connection) {
    conn.createStatement().use { stmt ->
        stmt.execute("""
            CREATE TABLE IF NOT EXISTS appointment (
                project_id INTEGER NOT NULL,
                team_email TEXT NOT NULL,
                team_name TEXT NOT NULL,
                wohnung_id INTEGER NOT NULL,
                date_millis INTEGER NOT NULL,
                start_hour INTEGER,
                start_minute INTEGER,
                end_hour INTEGER,
                end_minute INTEGER,
                position_ids TEXT,
                PRIMARY KEY (project_id, team_email, wohnung_id, date_millis)
            )
        """.trimIndent())
        // Older databases lack this column; fails harmlessly if it already exists
        try {
            stmt.execute("ALTER TABLE appointment ADD COLUMN position_ids TEXT")
        } catch (_: Exception) { }
    }
}

/**
 * Imports one sheet's result by creating all four tables and then upserting the project, every
 * wohnung and every position in a single transaction. It returns the absolute path of the database
 * file. Because every insert is INSERT OR REPLACE, re-importing rows with the same ids overwrites
 * them. Rows from an earlier import whose ids are absent from result stay in the tables.
 */
fun createTablesAndInsert(result: ExcelReadResult): String {
    val path = dbFile()
    val url = jdbcUrl()
    DriverManager.getConnection(url).use { conn ->
        conn.autoCommit = false
        conn.createStatement().use { stmt ->
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS project (
                    id INTEGER PRIMARY KEY,
                    sheet_name TEXT NOT NULL
                )
            """.trimIndent())
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS wohnung (
                    id INTEGER PRIMARY KEY,
                    project_id INTEGER NOT NULL,
                    nach_wohnung TEXT NOT NULL,
                    nummer_geschoss TEXT NOT NULL,
                    wohnung_mieter TEXT NOT NULL,
                    anrede TEXT,
                    vorname TEXT,
                    nachname TEXT,
                    typ_telefon TEXT,
                    FOREIGN KEY (project_id) REFERENCES project(id)
                )
            """.trimIndent())
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS position (
                    id INTEGER PRIMARY KEY,
                    project_id INTEGER NOT NULL,
                    wohnung_id INTEGER NOT NULL,
                    position REAL NOT NULL,
                    stueckzahl REAL NOT NULL,
                    raum TEXT NOT NULL,
                    beschreibung TEXT NOT NULL,
                    anschlag TEXT NOT NULL,
                    typ TEXT NOT NULL,
                    innen_breite REAL,
                    innen_hoehe REAL,
                    verbr_links REAL,
                    verbr_oben REAL,
                    verbr_rechts REAL,
                    kopplung TEXT,
                    teilhaber TEXT,
                    FOREIGN KEY (project_id) REFERENCES project(id),
                    FOREIGN KEY (wohnung_id) REFERENCES wohnung(id)
                )
            """.trimIndent())
            // Creating the appointment table here too means it exists right after the first
            // import, before any appointment has been saved.
            ensureAppointmentTable(conn)
        }

        // Each of these statements is prepared once and reused for every row by rebinding its
        // parameters. All three are closed in the finally block below.
        val insertProject = conn.prepareStatement(
            "INSERT OR REPLACE INTO project (id, sheet_name) VALUES (?, ?)"
        )
        val insertWohnung = conn.prepareStatement(
            "INSERT OR REPLACE INTO wohnung (id, project_id, nach_wohnung, nummer_geschoss, wohnung_mieter, anrede, vorname, nachname, typ_telefon) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
        )
        val insertPosition = conn.prepareStatement(
            "INSERT OR REPLACE INTO position (id, project_id, wohnung_id, position, stueckzahl, raum, beschreibung, anschlag, typ, innen_breite, innen_hoehe, verbr_links, verbr_oben, verbr_rechts, kopplung, teilhaber) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
        )

        try {
            // The project row is written before its wohnungen and positions, which refer to it by
            // project_id.
            insertProject.apply {
                setLong(1, result.project.id)
                setString(2, result.project.sheetName)
                executeUpdate()
            }

            result.wohnungen.forEach { w ->
                insertWohnung.apply {
                    setLong(1, w.id)
                    setLong(2, w.projectId)
                    setString(3, w.nachWohnung)
                    setString(4, w.nummerGeschoss)
                    setString(5, w.wohnungMieter)
                    setString(6, w.anrede)
                    setString(7, w.vorname)
                    setString(8, w.nachname)
                    setString(9, w.typTelefon)
                    executeUpdate()
                }
            }

            result.positionen.forEach { p ->
                insertPosition.apply {
                    setLong(1, p.id)
                    setLong(2, p.projectId)
                    setLong(3, p.wohnungId)
                    setDouble(4, p.position)
                    setDouble(5, p.stueckzahl)
                    setString(6, p.raum)
                    setString(7, p.beschreibung)
                    setString(8, p.anschlag)
                    setString(9, p.typ)
                    // setObject with Types.DOUBLE accepts a null Double and binds it as SQL NULL.
                    // setDouble needs a non-null primitive, which the required columns above use.
                    setObject(10, p.innenBreite, java.sql.Types.DOUBLE)
                    setObject(11, p.innenHoehe, java.sql.Types.DOUBLE)
                    setObject(12, p.verbrLinks, java.sql.Types.DOUBLE)
                    setObject(13, p.verbrOben, java.sql.Types.DOUBLE)
                    setObject(14, p.verbrRechts, java.sql.Types.DOUBLE)
                    setString(15, p.kopplung)
                    setString(16, p.teilhaber)
                    executeUpdate()
                }
            }

            // This one commit makes the project, wohnungen and positionen appear together. A
            // failure on any row leaves none of them committed by this call.
            conn.commit()
        } finally {
            // These run whether the inserts succeed or throw. The connection itself is closed by
            // the enclosing use.
            insertProject.close()
            insertWohnung.close()
            insertPosition.close()
        }
    }
    // The path is taken from dbFile() at the start and returned after the connection has been
    // closed.
    return path.absolutePath
}

/**
 * Returns every appointment stored for projectId, in the order SQLite returns the rows. Ensuring
 * the table first makes a fresh database return an empty list instead of failing on a missing
 * table.
 */
fun loadAppointmentsFromDb(projectId: Long): List<AppointmentAssignment> {
    DriverManager.getConnection(jdbcUrl()).use { conn ->
        ensureAppointmentTable(conn)
        conn.prepareStatement(
            "SELECT team_email, team_name, wohnung_id, date_millis, start_hour, start_minute, end_hour, end_minute, position_ids " +
                "FROM appointment WHERE project_id = ?"
        ).use { stmt ->
            stmt.setLong(1, projectId)
            stmt.executeQuery().use { rs ->
                val list = mutableListOf<AppointmentAssignment>()
                while (rs.next()) {
                    val posIdsStr = rs.getString("position_ids")
                    // Parses the stored list back into ids and silently drops pieces that are not
                    // numbers. For example "3, 7,,x" gives [3, 7], and a NULL column gives an
                    // empty list, matching how saveAppointmentToDb stores an empty list.
                    val posIds = posIdsStr?.split(",")?.mapNotNull { it.trim().toLongOrNull() } ?: emptyList()
                    // The optional time columns are read with getObject and cast to Number so SQL
                    // NULL stays null. getInt would return 0 for NULL, which would look like
                    // midnight.
                    list.add(
                        AppointmentAssignment(
                            teamEmail = rs.getString("team_email"),
                            teamName = rs.getString("team_name"),
                            wohnungId = rs.getLong("wohnung_id"),
                            dateMillis = rs.getLong("date_millis"),
                            startHour = rs.getObject("start_hour")?.let { (it as Number).toInt() },
                            startMinute = rs.getObject("start_minute")?.let { (it as Number).toInt() },
                            endHour = rs.getObject("end_hour")?.let { (it as Number).toInt() },
                            endMinute = rs.getObject("end_minute")?.let { (it as Number).toInt() },
                            positionIds = posIds
                        )
                    )
                }
                // This return leaves the function from inside the use blocks. The result set,
                // statement and connection are still closed on the way out.
                return list
            }
        }
    }
}

/**
 * Upserts one appointment under the four primary-key values. Changing teamEmail, wohnungId or
 * dateMillis therefore writes a new row and leaves the old one in place. Moving an appointment
 * needs the old key removed with deleteAppointmentFromDb.
 */
fun saveAppointmentToDb(projectId: Long, assignment: AppointmentAssignment) {
    DriverManager.getConnection(jdbcUrl()).use { conn ->
        ensureAppointmentTable(conn)
        conn.prepareStatement(
            """
            INSERT OR REPLACE INTO appointment (project_id, team_email, team_name, wohnung_id, date_millis, start_hour, start_minute, end_hour, end_minute, position_ids)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent()
        ).use { stmt ->
            stmt.setLong(1, projectId)
            stmt.setString(2, assignment.teamEmail)
            stmt.setString(3, assignment.teamName)
            stmt.setLong(4, assignment.wohnungId)
            stmt.setLong(5, assignment.dateMillis)
            // Each nullable time field is bound as an Int when present and as an INTEGER NULL
            // otherwise.
            if (assignment.startHour != null) stmt.setInt(6, assignment.startHour) else stmt.setNull(6, java.sql.Types.INTEGER)
            if (assignment.startMinute != null) stmt.setInt(7, assignment.startMinute) else stmt.setNull(7, java.sql.Types.INTEGER)
            if (assignment.endHour != null) stmt.setInt(8, assignment.endHour) else stmt.setNull(8, java.sql.Types.INTEGER)
            if (assignment.endMinute != null) stmt.setInt(9, assignment.endMinute) else stmt.setNull(9, java.sql.Types.INTEGER)
            // Example: [3, 7] is stored as "3,7", and an empty list is stored as NULL rather than
            // an empty string. Both round-trip through the parsing in loadAppointmentsFromDb.
            val posIdsStr = if (assignment.positionIds.isNotEmpty()) assignment.positionIds.joinToString(",") else null
            if (posIdsStr != null) stmt.setString(10, posIdsStr) else stmt.setNull(10, java.sql.Types.VARCHAR)
            stmt.executeUpdate()
        }
    }
}

/**
 * Matches only the four primary-key columns, so teamName, times and position ids in assignment do
 * not affect which row is removed. If no row matches, nothing is deleted and no error is raised.
 */
fun deleteAppointmentFromDb(projectId: Long, assignment: AppointmentAssignment) {
    DriverManager.getConnection(jdbcUrl()).use { conn ->
        ensureAppointmentTable(conn)
        conn.prepareStatement(
            "DELETE FROM appointment WHERE project_id = ? AND team_email = ? AND wohnung_id = ? AND date_millis = ?"
        ).use { stmt ->
            stmt.setLong(1, projectId)
            stmt.setString(2, assignment.teamEmail)
            stmt.setLong(3, assignment.wohnungId)
            stmt.setLong(4, assignment.dateMillis)
            stmt.executeUpdate()
        }
    }
}

/**
 * Uses the same project schema as the import, so whichever function runs first produces an
 * identical table.
 */
private fun ensureProjectTable(conn: Connection) {
    conn.createStatement().use { stmt ->
        stmt.execute(
            """
            CREATE TABLE IF NOT EXISTS project (
                id INTEGER PRIMARY KEY,
                sheet_name TEXT NOT NULL
            )
            """.trimIndent()
        )
    }
}

/**
 * Returns all stored projects ordered by id ascending, or an empty list when none have been
 * imported.
 */
fun loadProjectsFromDb(): List<Project> {
    DriverManager.getConnection(jdbcUrl()).use { conn ->
        ensureProjectTable(conn)
        conn.prepareStatement("SELECT id, sheet_name FROM project ORDER BY id").use { stmt ->
            stmt.executeQuery().use { rs ->
                val result = mutableListOf<Project>()
                while (rs.next()) {
                    result.add(
                        Project(
                            id = rs.getLong("id"),
                            sheetName = rs.getString("sheet_name")
                        )
                    )
                }
                return result
            }
        }
    }
}

/**
 * Removes a project and everything that refers to it in one transaction. Any exception rolls back
 * all four deletes and is rethrown to the caller.
 */
fun deleteProjectFromDb(projectId: Long) {
    DriverManager.getConnection(jdbcUrl()).use { conn ->
        conn.autoCommit = false
        try {
            // Rows are deleted from the referring tables before their parent rows: appointments,
            // then positions, then wohnungen, and the project row last.
            conn.prepareStatement("DELETE FROM appointment WHERE project_id = ?").use { stmt ->
                stmt.setLong(1, projectId)
                stmt.executeUpdate()
            }
            conn.prepareStatement("DELETE FROM position WHERE project_id = ?").use { stmt ->
                stmt.setLong(1, projectId)
                stmt.executeUpdate()
            }
            conn.prepareStatement("DELETE FROM wohnung WHERE project_id = ?").use { stmt ->
                stmt.setLong(1, projectId)
                stmt.executeUpdate()
            }
            conn.prepareStatement("DELETE FROM project WHERE id = ?").use { stmt ->
                stmt.setLong(1, projectId)
                stmt.executeUpdate()
            }
            conn.commit()
        } catch (e: Exception) {
            conn.rollback()
            throw e
        }
    }
}

/**
 * Rebuilds the ExcelReadResult for one stored project so it can be used without re-reading the
 * spreadsheet. It returns null when no project row has that id. The tables are created first with
 * the same schema as the import so a fresh database does not fail.
 */
fun loadProjectDataFromDb(projectId: Long): ExcelReadResult? {
    DriverManager.getConnection(jdbcUrl()).use { conn ->
        ensureProjectTable(conn)
        conn.createStatement().use { stmt ->
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS wohnung (
                    id INTEGER PRIMARY KEY,
                    project_id INTEGER NOT NULL,
                    nach_wohnung TEXT NOT NULL,
                    nummer_geschoss TEXT NOT NULL,
                    wohnung_mieter TEXT NOT NULL,
                    anrede TEXT,
                    vorname TEXT,
                    nachname TEXT,
                    typ_telefon TEXT,
                    FOREIGN KEY (project_id) REFERENCES project(id)
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS position (
                    id INTEGER PRIMARY KEY,
                    project_id INTEGER NOT NULL,
                    wohnung_id INTEGER NOT NULL,
                    position REAL NOT NULL,
                    stueckzahl REAL NOT NULL,
                    raum TEXT NOT NULL,
                    beschreibung TEXT NOT NULL,
                    anschlag TEXT NOT NULL,
                    typ TEXT NOT NULL,
                    innen_breite REAL,
                    innen_hoehe REAL,
                    verbr_links REAL,
                    verbr_oben REAL,
                    verbr_rechts REAL,
                    kopplung TEXT,
                    teilhaber TEXT,
                    FOREIGN KEY (project_id) REFERENCES project(id),
                    FOREIGN KEY (wohnung_id) REFERENCES wohnung(id)
                )
                """.trimIndent()
            )
        }

        val project = conn.prepareStatement("SELECT id, sheet_name FROM project WHERE id = ?").use { stmt ->
            stmt.setLong(1, projectId)
            // The return null inside use exits the whole function, so no wohnungen or positionen
            // are queried for an unknown id. The statement and connection are still closed.
            stmt.executeQuery().use { rs ->
                if (!rs.next()) return null
                Project(
                    id = rs.getLong("id"),
                    sheetName = rs.getString("sheet_name")
                )
            }
        }

        val wohnungen = mutableListOf<Wohnung>()
        conn.prepareStatement(
            "SELECT id, project_id, nach_wohnung, nummer_geschoss, wohnung_mieter, anrede, vorname, nachname, typ_telefon FROM wohnung WHERE project_id = ?"
        ).use { stmt ->
            stmt.setLong(1, projectId)
            stmt.executeQuery().use { rs ->
                while (rs.next()) {
                    // Optional text columns that hold blank strings are turned into null. For
                    // example, an anrede imported as "" is read back as null, not as the empty
                    // string.
                    wohnungen.add(
                        Wohnung(
                            id = rs.getLong("id"),
                            projectId = rs.getLong("project_id"),
                            nachWohnung = rs.getString("nach_wohnung"),
                            nummerGeschoss = rs.getString("nummer_geschoss"),
                            wohnungMieter = rs.getString("wohnung_mieter"),
                            anrede = rs.getString("anrede")?.takeIf { it.isNotBlank() },
                            vorname = rs.getString("vorname")?.takeIf { it.isNotBlank() },
                            nachname = rs.getString("nachname")?.takeIf { it.isNotBlank() },
                            typTelefon = rs.getString("typ_telefon")?.takeIf { it.isNotBlank() }
                        )
                    )
                }
            }
        }

        val positionen = mutableListOf<Position>()
        conn.prepareStatement(
            "SELECT id, project_id, wohnung_id, position, stueckzahl, raum, beschreibung, anschlag, typ, innen_breite, innen_hoehe, verbr_links, verbr_oben, verbr_rechts, kopplung, teilhaber FROM position WHERE project_id = ?"
        ).use { stmt ->
            stmt.setLong(1, projectId)
            stmt.executeQuery().use { rs ->
                while (rs.next()) {
                    // The optional measurement columns use getObject so SQL NULL stays null
                    // instead of becoming 0.0. Blank kopplung or teilhaber text is read back as
                    // null.
                    positionen.add(
                        Position(
                            id = rs.getLong("id"),
                            projectId = rs.getLong("project_id"),
                            wohnungId = rs.getLong("wohnung_id"),
                            position = rs.getDouble("position"),
                            stueckzahl = rs.getDouble("stueckzahl"),
                            raum = rs.getString("raum"),
                            beschreibung = rs.getString("beschreibung"),
                            anschlag = rs.getString("anschlag"),
                            typ = rs.getString("typ"),
                            innenBreite = rs.getObject("innen_breite")?.let { (it as Number).toDouble() },
                            innenHoehe = rs.getObject("innen_hoehe")?.let { (it as Number).toDouble() },
                            verbrLinks = rs.getObject("verbr_links")?.let { (it as Number).toDouble() },
                            verbrOben = rs.getObject("verbr_oben")?.let { (it as Number).toDouble() },
                            verbrRechts = rs.getObject("verbr_rechts")?.let { (it as Number).toDouble() },
                            kopplung = rs.getString("kopplung")?.takeIf { it.isNotBlank() },
                            teilhaber = rs.getString("teilhaber")?.takeIf { it.isNotBlank() }
                        )
                    )
                }
            }
        }

        // The message is a fixed text that marks the result as coming from the database rather
        // than from a spreadsheet read.
        return ExcelReadResult(
            project = project,
            wohnungen = wohnungen,
            positionen = positionen,
            message = "Loaded from database"
        )
    }
}
