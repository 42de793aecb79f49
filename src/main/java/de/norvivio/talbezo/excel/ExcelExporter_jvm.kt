/*
 * Asks the user for a save location, then writes one sheet with a header row and the given rows to
 * an .xlsx file. The sheet name is cut to its first 31 characters. A cancelled dialog or any
 * exception returns an unsuccessful ExportResult, and success returns the file's absolute path.
 */
package de.norvivio.talbezo.excel

import java.io.File
import java.io.FileOutputStream
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import org.apache.poi.xssf.usermodel.XSSFWorkbook

fun exportTalbezoExcel(
    sheetName: String,
    headers: List<String>,
    rows: List<List<Any?>>
): ExportResult {
    val chooser = JFileChooser().apply {
        dialogTitle = "Export Excel"
        fileFilter = FileNameExtensionFilter("Excel (.xlsx)", "xlsx")
        selectedFile = File("Talbezo_Export.xlsx")
    }
    val result = chooser.showSaveDialog(null)
    if (result != JFileChooser.APPROVE_OPTION) return ExportResult(false, "Cancelled")

    var file: File = chooser.selectedFile
    // Appends the extension when it is missing, so "report" becomes "report.xlsx" in the same
    // directory.
    if (!file.name.endsWith(".xlsx", ignoreCase = true)) {
        file = File(file.parent, file.name + ".xlsx")
    }

    return try {
        XSSFWorkbook().use { workbook ->
            val sheet = workbook.createSheet(sheetName.take(31))
            val headerRow = sheet.createRow(0)
            headers.forEachIndexed { col, text ->
                headerRow.createCell(col).setCellValue(text)
            }
            // Data rows start at sheet row 1 because row 0 holds the headers.
            rows.forEachIndexed { rowIndex, rowCells ->
                val row = sheet.createRow(rowIndex + 1)
                rowCells.forEachIndexed { col, value ->
                    val cell = row.createCell(col)
                    when (value) {
                        // Null and Unit become empty strings, numbers are stored as doubles, and
                        // other values are stored as text via toString.
                        null, Unit -> cell.setCellValue("")
                        is Number -> cell.setCellValue(value.toDouble())
                        is Boolean -> cell.setCellValue(value)
                        else -> cell.setCellValue(value.toString())
                    }
                }
            }
            // Only columns that have a header are auto-sized, so extra row cells keep the default
            // width.
            for (col in headers.indices) {
                sheet.autoSizeColumn(col)
            }
            FileOutputStream(file).use { workbook.write(it) }
        }
        ExportResult(true, file.absolutePath)
    } catch (e: Exception) {
        ExportResult(false, e.message ?: "Export failed")
    }
}
