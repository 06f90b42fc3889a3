/*
 * Draws the top bar for the diary calendar route and picks one of two bars from whether a detail
 * day is set. The caller owns every piece of state and passes it in. This class only reads that
 * state while composing, so a change to detailDay, year, month or page rebuilds the bar. Leaving
 * the day view goes through closeDay with the same shared objects.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.domain.model.DiaryCalendarMonth

internal class DiaryCalendarRouteBody(
    private val onBack: () -> Unit,
    private val context: Context,
    private val detailDay: MutableState<Int?>,
    private val year: MutableIntState,
    private val month: MutableIntState,
    private val page: MutableState<DiaryCalendarMonth?>,
    private val overviewPages: SnapshotStateMap<String, DiaryCalendarMonth>,
) {
    @Composable
    operator fun invoke() {
        // A null detail day means the month overview is showing, so the overview bar is used.
        if (detailDay.value == null) {
            // The lambda is remembered per context, so recomposing does not hand the top bar a new
            // callback each time.
            val onProClick = remember(context) { { ProActivity.open(context, MembershipEntrySource.DIARY_CALENDAR) } }
            CalendarOverviewTopBar(onBack = onBack, onProClick = onProClick)
        } else {
            val selectedYear = year.intValue
            val selectedMonth = month.intValue
            // This cannot be null here, because the else branch runs only when detailDay holds a
            // value.
            val selectedDay = detailDay.value!!
            // The ordinal is only shown when the loaded page belongs to the selected date.
            val ordinal = page.value
                ?.takeIf {
                    // For example, if page still holds the previous month while the new one loads,
                    // ordinal is null and the day bar gets no ordinal.
                    it.year == year.intValue &&
                        it.month == month.intValue &&
                        it.selectedDay == detailDay.value
                }?.selectedDayOrdinal
            // The key is the state holders, not their values, and closeDay reads the current
            // values when it is invoked.
            val onBackFromDetail = remember(detailDay, year, month) {
                { closeDay(overviewPages, detailDay, year, month, page) }
            }
            CalendarDayTopBar(
                year = selectedYear,
                month = selectedMonth,
                day = selectedDay,
                dayOrdinal = ordinal,
                onBack = onBackFromDetail,
            )
        }
    }
}
