/*
 * Shows the reload label inside a Row, using the default font.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DiaryCalendarReloadText() {
    Text("重新加载")
}
