/*
 * Shows the next-step label, switching to an opening-in-progress text while nextStepOpening is
 * true. Unlike the button contents above, it has no spinner and needs no RowScope.
 */
package sg.weltevio.next.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun ProductAssistantNextStepText(nextStepOpening: Boolean) {
    Text(
        text = if (nextStepOpening) "正在打开…" else "下一步",
        fontSize = 12.sp,
        fontFamily = wqyMicrohei
    )
}
