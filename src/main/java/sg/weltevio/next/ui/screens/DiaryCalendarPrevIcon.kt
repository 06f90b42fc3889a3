/*
 * Draws the previous-month arrow by reusing ChevronRight with the same size, tint and stroke as
 * DiaryCalendarNextIcon, so both arrows match.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.AppIcons

@Composable
internal fun DiaryCalendarPrevIcon() {
    // Because size is applied before graphicsLayer, the rotation turns only the drawn layer and
    // the 18 dp layout slot stays unchanged.
    AppIcon(
        imageVector = AppIcons.ChevronRight,
        contentDescription = "上一月",
        // The right chevron is rotated to point left.
        modifier = Modifier
            .size(18.dp)
            .graphicsLayer { rotationZ = 180f },
        tint = calendarMutedColor(),
        strokeWidth = 1.8f
    )
}
