/*
 * Wraps YearSummarySection as a lazy list item, passing the month page and the isDark flag through
 * unchanged.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import sg.weltevio.next.domain.model.DiaryCalendarMonth

internal class YearSummaryItem(
    private val page: DiaryCalendarMonth,
    private val isDark: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        scope.run {
            YearSummarySection(
                page = page,
                isDark = isDark
            )
        }
    }
}
