/*
 * Back button: while the failed-items view is shown it only clears the shared flag; otherwise it
 * calls onNavigateBack.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 返回按钮：正在查看失败条目时先回到导入界面，否则离开本页。
 */
@Composable
internal fun BackOrFailedItemsButton(
    onNavigateBack: () -> Unit,
    showingFailedItems: MutableState<Boolean>,
) {
    IconButton(onClick = {
        if (showingFailedItems.value) {
            // ImportTitleText reads this same state, so the title switches back too.
            showingFailedItems.value = false
        } else {
            // Runs only when the flag is already false.
            onNavigateBack()
        }
    }) {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
        )
    }
}
