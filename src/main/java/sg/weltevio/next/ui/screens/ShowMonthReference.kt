/*
 * Binds the overview page cache and the selected-date state to showMonth, so a caller can switch
 * months with only a year and a month.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import sg.weltevio.next.domain.model.DiaryCalendarMonth

internal class ShowMonthReference(
    private val overviewPages: SnapshotStateMap<String, DiaryCalendarMonth>,
    private val year: MutableIntState,
    private val month: MutableIntState,
    private val detailDay: MutableState<Int?>,
    private val page: MutableState<DiaryCalendarMonth?>,
) : Function2<Int, Int, Unit> {
    /**
     * Each call passes the bound state along with the requested year and month.
     */
    override fun invoke(selectedYear: Int, selectedMonth: Int) = showMonth(
        overviewPages = overviewPages,
        year = year,
        month = month,
        detailDay = detailDay,
        page = page,
        selectedYear = selectedYear,
        selectedMonth = selectedMonth,
    )
}
