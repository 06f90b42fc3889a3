/*
 * Wraps YearFootprintSection as a lazy list item for the displayed year and month.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import sg.weltevio.next.domain.model.DiaryCalendarMonth

internal class YearFootprintItem(
    private val page: DiaryCalendarMonth,
    private val displayedMonth: Int,
    private val isDark: Boolean,
    private val onMonthChange: (Int, Int) -> Unit,
    private val displayedYear: Int
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        scope.run {
            // A month click from the section is reported with the displayed year held fixed:
            // tapping month 4 while showing year Y calls onMonthChange(Y, 4).
            YearFootprintSection(
                page = page,
                displayedMonth = displayedMonth,
                isDark = isDark,
                onMonthClick = { onMonthChange(displayedYear, it) }
            )
        }
    }
}
