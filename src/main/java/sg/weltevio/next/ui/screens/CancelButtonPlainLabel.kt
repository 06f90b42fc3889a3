/*
 * Shows the "取消" cancel text with no explicit color, so the surrounding content color applies.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun RowScope.CancelButtonPlainLabel() {
    Text(text = "取消", fontFamily = wqyMicrohei)
}
