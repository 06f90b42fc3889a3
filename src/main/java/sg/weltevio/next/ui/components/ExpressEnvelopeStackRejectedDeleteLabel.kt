/*
 * Keeps one RowScope composable lambda that draws a fixed delete label in red in the wqyMicrohei
 * font, for a Row-scoped content slot.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object ExpressEnvelopeStackRejectedDeleteLabel {
  internal val rejectedDeleteLabelBody: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text("删除", color = Color(0xFFE35D6A), fontFamily = wqyMicrohei)
  }
}
