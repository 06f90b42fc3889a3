/*
 * Top-bar title whose text follows the shared showingFailedItems flag.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 顶栏标题：查看失败条目时与普通导入界面显示不同文字。
 */
@Composable
internal fun ImportTitleText(
    showingFailedItems: MutableState<Boolean>,
) {
    // Reading .value during composition makes Compose redraw the title whenever
    // BackOrFailedItemsButton or any other writer changes the flag.
    Text(
        text = if (showingFailedItems.value) "未导入成功" else "可话导入",
        color = MaterialTheme.colorScheme.onBackground,
        fontWeight = FontWeight.Bold,
        fontFamily = wqyMicrohei,
        style = MaterialTheme.typography.titleMedium,
    )
}
