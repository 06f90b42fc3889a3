/*
 * Renders the fixed confirm label in a Row scope, using the theme fill's on-fill colour and the
 * wqyMicrohei font.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.ThemeFill
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun RowScope.ConfirmButtonLabel(themeFill: ThemeFill) {
    Text(text = "知道了。开始 53Hz！", color = themeFill.onFill, fontFamily = wqyMicrohei)
}
