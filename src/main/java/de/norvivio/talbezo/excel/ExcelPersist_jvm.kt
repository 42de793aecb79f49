package de.norvivio.talbezo.excel

import de.norvivio.talbezo.db.createTablesAndInsert

/** Persists the read Excel data into the database. */
fun persistTalbezoData(result: ExcelReadResult): String = createTablesAndInsert(result)
