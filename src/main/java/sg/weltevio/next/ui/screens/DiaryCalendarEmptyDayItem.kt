/*
 * Lets a lazy list item scope emit EmptyCalendarDay as one calendar cell.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.DiaryCalendarEmptyDayItem() {
    EmptyCalendarDay()
}
