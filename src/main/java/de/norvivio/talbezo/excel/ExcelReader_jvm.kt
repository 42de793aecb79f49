/*
 * Lets the user pick an .xlsx file, reads its first sheet, and turns the rows into a Project with
 * lists of Wohnung and Position. Header cells in row 0 are matched against accepted spellings to
 * build a map from key to column. Every later field read goes through that map via stringFor or
 * numberFor, which yield "" or null when a column is absent. Rows with the same three apartment
 * fields share one Wohnung, and each row that is not skipped yields one Position. Any exception
 * during reading is printed and returns null.
 */
package de.norvivio.talbezo.excel

import java.io.FileInputStream
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/**
 * Maps each header key to the spellings accepted in row 0, and readers look columns up only by
 * these keys. A spelling with a line break normalizes to the same text as its spaced form, so both
 * spellings match the same cells.
 */
private val HEADER_ALIASES = mapOf(
    "nach wohnung" to listOf("nach\nwohnung", "nach wohnung"),
    "position" to listOf("position"),
    "stückzahl" to listOf("stückzahl"),
    "nummer: geschoss" to listOf("nummer:\ngeschoss", "nummer: geschoss"),
    "wohnung mieter" to listOf("wohnung\nmieter", "wohnung mieter"),
    "raum" to listOf("raum"),
    "beschreibung" to listOf("beschreibung"),
    "anschlag" to listOf("anschlag"),
    "typ" to listOf("typ"),
    "innen breite" to listOf("innen\nbreite", "innen breite"),
    "innen höhe" to listOf("innen\nhöhe", "innen höhe"),
    "luft links" to listOf("luft\nlinks", "luft links"),
    "luft oben" to listOf("luft\noben", "luft oben"),
    "luft rechts" to listOf("luft\nrechts", "luft rechts"),
    "kopplung" to listOf("kopplung"),
    "teilhaber" to listOf("teilhaber"),
    "anrede" to listOf("anrede"),
    "vorname" to listOf("vorname"),
    "nachname" to listOf("nachname"),
    "telefon" to listOf("telefon")
)

/**
 * Turns line breaks into spaces, then trims and lowercases, so "Innen\nBreite " becomes "innen
 * breite".
 */
private fun normalized(s: String): String = s.replace("\n", " ").trim().lowercase()

/** A formula cell is read by the type of its cached result. */
private fun resultType(cell: Cell): CellType =
    if (cell.cellType == CellType.FORMULA) cell.cachedFormulaResultType else cell.cellType

/**
 * A null cell, or a blank, error or other cell type, gives "", so header matching and field reads
 * never see null.
 */
private fun cellStringValue(cell: Cell?): String {
    if (cell == null) return ""
    return when (resultType(cell)) {
        CellType.STRING -> cell.stringCellValue ?: ""
        // Numbers are truncated to whole values, so 12.7 reads as "12".
        CellType.NUMERIC -> cell.numericCellValue.toLong().toString()
        CellType.BOOLEAN -> cell.booleanCellValue.toString()
        else -> ""
    }
}

/**
 * Returns null for a null cell, for text that is not a number and for other types, which lets
 * callers fall back to defaults.
 */
private fun cellNumericValue(cell: Cell?): Double? {
    if (cell == null) return null
    return when (resultType(cell)) {
        // Text is parsed with a dot as decimal separator: "3.5" gives 3.5, while "3,5" gives null.
        CellType.STRING -> cell.stringCellValue?.toDoubleOrNull()
        CellType.NUMERIC -> cell.numericCellValue
        else -> null
    }
}

/** Open file chooser for .xlsx, parse headers by name/alias, return read data as entities. */
fun readTalbezoExcel(): ExcelReadResult? {
    val chooser = JFileChooser().apply {
        dialogTitle = "Open Excel (.xlsx)"
        fileFilter = FileNameExtensionFilter("Excel (.xlsx)", "xlsx")
    }
    // showOpenDialog blocks until the dialog closes, and a cancel returns null before any file is
    // opened.
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return null
    val file = chooser.selectedFile ?: return null
    return try {
        // The two use blocks close the workbook and the stream on the early return below and on
        // exceptions too.
        FileInputStream(file).use { fis ->
            XSSFWorkbook(fis).use { wb ->
                val sheet = wb.getSheetAt(0)
                val sheetName = sheet.sheetName
                // With no header row nothing can be mapped, so the whole read returns null.
                val headerRow = sheet.getRow(0) ?: return null
                val headerMap = mutableMapOf<String, Int>()
                // For each key the leftmost matching column wins because of the break. A key with
                // no matching header stays out of the map. The "typ" key takes the first column
                // headed typ, even one inside the phone block.
                for ((key, aliases) in HEADER_ALIASES) {
                    // lastCellNum is one past the last cell index, and it is -1 for a row with no
                    // cells, which gives an empty range.
                    for (c in 0 until headerRow.lastCellNum.toInt()) {
                        val value = normalized(cellStringValue(headerRow.getCell(c)))
                        if (aliases.any { value == normalized(it) }) {
                            headerMap[key] = c
                            break
                        }
                    }
                }
                // Phone pairs: after nachname, columns alternate Typ, Telefon (positions may vary)
                val nachnameCol = headerMap["nachname"] ?: -1
                val phoneTypTelefonPairs = mutableListOf<Pair<Int, Int>>()
                if (nachnameCol >= 0) {
                    val afterNachname = mutableListOf<Pair<Int, String>>()
                    for (c in (nachnameCol + 1) until headerRow.lastCellNum.toInt()) {
                        val v = normalized(cellStringValue(headerRow.getCell(c)))
                        if (v == "typ" || v == "telefon") afterNachname.add(c to v)
                    }
                    // Pairs are taken greedily, so the headers typ, telefon, telefon, typ, telefon
                    // give two pairs and the lone telefon is skipped.
                    var i = 0
                    while (i + 1 < afterNachname.size) {
                        if (afterNachname[i].second == "typ" && afterNachname[i + 1].second == "telefon") {
                            phoneTypTelefonPairs.add(afterNachname[i].first to afterNachname[i + 1].first)
                            i += 2
                        } else {
                            i++
                        }
                    }
                }

                val projectId = System.currentTimeMillis()
                val project = Project(id = projectId, sheetName = sheetName)
                val wohnungen = mutableListOf<Wohnung>()
                val positions = mutableListOf<Position>()
                // Wohnung ids count up from projectId*1_000_000+1 and position ids from
                // projectId*1_000_000+100_000. For example, projectId 5 gives 5_000_001 and
                // 5_100_000, so the two ranges stay apart for at most 99_999 apartments.
                var wohnungId = projectId * 1_000_000L + 1
                var positionId = projectId * 1_000_000L + 100_000L

                // Reads through the last row index, so rows after an empty row are read too;
                // missing rows in range are passed over.
                for (rowIndex in 1..sheet.lastRowNum) {
                    val row = sheet.getRow(rowIndex) ?: continue
                    val nachWohnung = stringFor(headerMap, row, "nach wohnung").trim()
                    val nummerGeschoss = stringFor(headerMap, row, "nummer: geschoss").trim()
                    val wohnungMieter = stringFor(headerMap, row, "wohnung mieter").trim()
                    // A row with all three apartment fields blank produces neither a Wohnung nor a
                    // Position.
                    if (nachWohnung.isBlank() && nummerGeschoss.isBlank() && wohnungMieter.isBlank()) continue

                    // A linear scan over the apartments already read matches them by exact,
                    // case-sensitive equality of the trimmed fields.
                    val existingWohnung = wohnungen.find {
                        it.nachWohnung == nachWohnung &&
                            it.nummerGeschoss == nummerGeschoss &&
                            it.wohnungMieter == wohnungMieter
                    }
                    val wohnungIdForRow = if (existingWohnung != null) {
                        existingWohnung.id
                    } else {
                        // Contact fields and phones come only from the first row of each
                        // apartment, and later rows of that apartment do not change them.
                        val w = Wohnung(
                            id = wohnungId,
                            projectId = project.id,
                            nachWohnung = nachWohnung,
                            nummerGeschoss = nummerGeschoss,
                            wohnungMieter = wohnungMieter,
                            anrede = stringFor(headerMap, row, "anrede").takeIf { it.isNotBlank() },
                            vorname = stringFor(headerMap, row, "vorname").takeIf { it.isNotBlank() },
                            nachname = stringFor(headerMap, row, "nachname").takeIf { it.isNotBlank() },
                            typTelefon = joinPhones(phoneTypTelefonPairs, row).takeIf { it.isNotBlank() }
                        )
                        wohnungen.add(w)
                        wohnungId++
                        w.id
                    }

                    // A missing or unparsable position falls back to the sheet row index, so row 3
                    // gives 3.0. A missing stückzahl falls back to 1.0, and missing dimensions
                    // stay null.
                    val position = Position(
                        id = positionId,
                        projectId = project.id,
                        wohnungId = wohnungIdForRow,
                        position = numberFor(headerMap, row, "position") ?: rowIndex.toDouble(),
                        stueckzahl = numberFor(headerMap, row, "stückzahl") ?: 1.0,
                        raum = stringFor(headerMap, row, "raum"),
                        beschreibung = stringFor(headerMap, row, "beschreibung"),
                        anschlag = stringFor(headerMap, row, "anschlag"),
                        typ = stringFor(headerMap, row, "typ"),
                        innenBreite = numberFor(headerMap, row, "innen breite"),
                        innenHoehe = numberFor(headerMap, row, "innen höhe"),
                        verbrLinks = numberFor(headerMap, row, "luft links"),
                        verbrOben = numberFor(headerMap, row, "luft oben"),
                        verbrRechts = numberFor(headerMap, row, "luft rechts"),
                        kopplung = stringFor(headerMap, row, "kopplung").takeIf { it.isNotBlank() },
                        teilhaber = stringFor(headerMap, row, "teilhaber").takeIf { it.isNotBlank() }
                    )
                    positions.add(position)
                    positionId++
                }

                // The summary counts are taken after all rows, so they match the returned lists.
                ExcelReadResult(project, wohnungen, positions, "Read ${positions.size} positions, ${wohnungen.size} Wohnungen from \"$sheetName\"")
            }
        }
    } catch (e: Exception) {
        // Any exception, such as a file POI cannot parse, is printed and returns null, just as a
        // cancel does.
        println("[Excel] read failed: ${e.message}")
        null
    }
}

/**
 * -1 marks an absent key, and stringFor and numberFor turn a negative index into a null cell.
 */
private fun columnIndex(headerMap: Map<String, Int>, key: String): Int = headerMap[key] ?: -1

private fun stringFor(headerMap: Map<String, Int>, row: Row, key: String): String =
    cellStringValue(columnIndex(headerMap, key).let { if (it < 0) null else row.getCell(it) })

private fun stringAt(row: Row, colIndex: Int): String =
    cellStringValue(if (colIndex < 0) null else row.getCell(colIndex))

private fun numberFor(headerMap: Map<String, Int>, row: Row, key: String): Double? =
    cellNumericValue(columnIndex(headerMap, key).let { if (it < 0) null else row.getCell(it) })

/**
 * Formats each pair as "typ: tel", or just tel when typ is blank. Pairs with a blank tel are
 * dropped and the rest are joined with ", ", so no pairs gives "".
 */
private fun joinPhones(pairs: List<Pair<Int, Int>>, row: Row): String {
    return pairs.mapNotNull { (typCol, telCol) ->
        val typ = stringAt(row, typCol).trim()
        val tel = stringAt(row, telCol).trim()
        if (tel.isEmpty()) return@mapNotNull null
        if (typ.isNotEmpty()) "$typ: $tel" else tel
    }.joinToString(", ")
}
