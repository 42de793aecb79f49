/*
 * Records a team's appointment for a wohnungId on a date; the times are optional and positionIds
 * defaults to empty.
 */
package de.norvivio.talbezo.excel

data class AppointmentAssignment(
    val teamEmail: String,
    val teamName: String,
    val wohnungId: Long,
    val dateMillis: Long,
    val startHour: Int?,
    val startMinute: Int?,
    val endHour: Int?,
    val endMinute: Int?,
    val positionIds: List<Long> = emptyList()
)
