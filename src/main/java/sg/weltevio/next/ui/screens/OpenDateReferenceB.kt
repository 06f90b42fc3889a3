/*
 * Turns openDate into a function value that takes three Ints for year, month and day. The
 * constructor holds on to both page maps, the active-date counts and the page, year, month and
 * detail-day holders.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import sg.weltevio.next.domain.model.DiaryCalendarMonth

internal class OpenDateReferenceB(
    private val overviewPages: SnapshotStateMap<String, DiaryCalendarMonth>,
    private val dayPages: SnapshotStateMap<String, DiaryCalendarMonth>,
    private val activeDateCounts: SnapshotStateMap<String, Int>,
    private val page: MutableState<DiaryCalendarMonth?>,
    private val year: MutableIntState,
    private val month: MutableIntState,
    private val detailDay: MutableState<Int?>,
) : Function3<Int, Int, Int, Unit> {
    /**
     * The state is passed under openDate's _page, _year and _month parameter names along with the
     * requested date.
     */
    override fun invoke(targetYear: Int, targetMonth: Int, targetDay: Int) = openDate(
        overviewPages = overviewPages,
        dayPages = dayPages,
        activeDateCounts = activeDateCounts,
        _page = page,
        _year = year,
        _month = month,
        detailDay = detailDay,
        targetYear = targetYear,
        targetMonth = targetMonth,
        targetDay = targetDay,
    )
}
