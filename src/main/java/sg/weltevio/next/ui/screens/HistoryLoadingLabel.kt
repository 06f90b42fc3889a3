/*
 * Shows loading text while isHistoryLoading is true and a prompt otherwise, and reading value
 * recomposes the label on each change.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.HistoryLoadingLabel(isHistoryLoading: MutableState<Boolean>) {
    Text(if (isHistoryLoading.value) "正在加载…" else "查看后面的消息")
}
