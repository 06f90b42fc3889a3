/*
 * Renders the report action's label as a Text in the detail theme's ink colour using the
 * wqyMicrohei font family.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun MomentDetailReportLabel(visualTheme: MomentDetailVisualTheme) {
    Text(
        text = "举报",
        color = visualTheme.ink,
        fontFamily = wqyMicrohei
    )
}
