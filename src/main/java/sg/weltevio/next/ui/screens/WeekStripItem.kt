/*
 * Builds the week strip list item: the strip for the displayed month and selected day, a 12 dp
 * gap, then a header with diary and photo counts.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.domain.model.DiaryCalendarMonth

internal class WeekStripItem(
    private val displayedYear: Int,
    private val displayedMonth: Int,
    private val selectedDay: Int,
    private val selectedHasDiaries: Boolean,
    private val activeDates: Set<String>,
    private val onDateClick: (Int, Int, Int) -> Unit,
    private val page: DiaryCalendarMonth,
    private val photoCount: Int
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        scope.run {
            WeekStrip(
                displayedYear = displayedYear,
                displayedMonth = displayedMonth,
                selectedDay = selectedDay,
                selectedHasDiaries = selectedHasDiaries,
                activeDates = activeDates,
                onDateClick = onDateClick
            )
            // Separates the strip from the header below it.
            Spacer(modifier = Modifier.height(12.dp))
            // The diary count is the size of the whole page's diaries list, while the photo count
            // is used exactly as the caller supplied it.
            DayRecordsHeader(diaryCount = page.diaries.size, photoCount = photoCount)
        }
    }
}
