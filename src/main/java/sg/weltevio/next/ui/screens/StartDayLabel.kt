/*
 * Renders startDay as a small year.month.day text label inside a row.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import sg.weltevio.next.data.export.exportDate

@Composable
@Suppress("ComposableLambdaParameterNaming")
internal fun RowScope.StartDayLabel(startDay: Long) {
    // startDay is scaled by 1000 before exportDate formats it, so 86400 becomes 86400000.
    Text(
        text = "${exportDate(startDay * 1000, "yyyy.MM.dd")}",
        fontSize = 12.sp
    )
}
