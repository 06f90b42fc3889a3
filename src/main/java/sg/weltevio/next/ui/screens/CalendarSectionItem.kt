/*
 * Wraps CalendarSection as a lazy list item, passing the displayed year and month and both
 * callbacks straight through.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import sg.weltevio.next.domain.model.DiaryCalendarMonth

internal class CalendarSectionItem(
    private val displayedYear: Int,
    private val displayedMonth: Int,
    private val monthPages: Map<String, DiaryCalendarMonth>,
    private val onMonthChange: (Int, Int) -> Unit,
    private val onDayClick: (Int, Int, Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        scope.run {
            // Each page is reduced to its days list under the same map key, so the section gets
            // only day data for each month.
            CalendarSection(
                displayedYear = displayedYear,
                displayedMonth = displayedMonth,
                monthDays = monthPages.mapValues { (_, page) -> page.days },
                onMonthChange = onMonthChange,
                onDayClick = onDayClick
            )
        }
    }
}
