/*
 * Draws the next-month chevron at 18 dp with the muted calendar tint and stroke width 1.8.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.AppIcons

@Composable
internal fun DiaryCalendarNextIcon() {
    // DiaryCalendarPrevIcon reuses this vector, size, tint and stroke, so change both together.
    AppIcon(
        imageVector = AppIcons.ChevronRight,
        contentDescription = "下一月",
        modifier = Modifier.size(18.dp),
        tint = calendarMutedColor(),
        strokeWidth = 1.8f
    )
}
