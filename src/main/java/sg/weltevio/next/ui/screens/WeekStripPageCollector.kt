/*
 * Flow collector that receives pager page indices and moves the selection to match the visible
 * week. It compares how many weeks the page and the current selection lie from the initial date.
 * When they differ, it selects the same weekday in the newly visible week.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class WeekStripPageCollector(
    private val initialDate: CalendarWeekDate,
    private val centerPage: Int,
    private val currentSelection: State<CalendarWeekDate>,
    private val currentOnDateClick: State<(Int, Int, Int) -> Unit>
) : FlowCollector<Int> {
    /**
     * Both State values are read here, so each emission uses the latest selection and callback.
     */
    override suspend fun emit(value: Int) {
        val selected = currentSelection.value
        val selectedOffset = weekDistance(
            initialDate.year, initialDate.month, initialDate.day,
            selected.year, selected.month, selected.day
        )
        // Example: centerPage 500 and value 502 give offset 2.
        val pageOffset = value - centerPage
        // When the offsets match, the page already shows the selection, so no callback fires.
        if (pageOffset != selectedOffset) {
            val visibleWeek = weekAtOffset(initialDate.year, initialDate.month, initialDate.day, pageOffset)
            val weekdayIndex = mondayBasedWeekdayIndex(selected.year, selected.month, selected.day)
            val entry = visibleWeek[weekdayIndex]
            currentOnDateClick.value(entry.year, entry.month, entry.day)
        }
    }
}
