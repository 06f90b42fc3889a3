/*
 * Chooses the save button's text from busy, swapping between two fixed strings.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// 保存按钮文案：busy 时显示「处理中…」。
@Composable
internal fun RowScope.AudienceSaveLabel(busy: Boolean) {
    Text(if (busy) "处理中…" else "保存默认范围")
}
