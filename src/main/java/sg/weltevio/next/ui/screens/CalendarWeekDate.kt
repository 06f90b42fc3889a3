/*
 * Holds one calendar date as year, month and day numbers with a weekday label.
 */
package sg.weltevio.next.ui.screens

internal data class CalendarWeekDate(
    val year: Int,
    val month: Int,
    val day: Int,
    val weekday: String,
)
