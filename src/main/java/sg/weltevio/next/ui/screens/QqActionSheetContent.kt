/*
 * Fills the QQ action sheet with two items that copy a group number and one cancel item. Every
 * item sets activeSheet to null, which closes the sheet that the QQ contact row requested.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class QqActionSheetContent(
    private val context: Context,
    private val activeSheet: MutableState<AboutActionSheet?>,
) {
    @Composable
    fun ColumnScope.Content() {
        // The copy runs first, with its own message, and then the sheet is cleared. The order
        // keeps the copy from being skipped when the state change recomposes the screen.
        ActionSheetItem(
            label = "1000000001",
            sublabel = "复制 QQ 官群号",
            onClick = {
                copyToClipboard(context, "1000000001", "已复制群号 1000000001")
                activeSheet.value = null
            },
        )
        ActionSheetDivider()
        ActionSheetItem(
            label = "1000000002",
            sublabel = "复制 QQ 官群号",
            onClick = {
                copyToClipboard(context, "1000000002", "已复制群号 1000000002")
                activeSheet.value = null
            },
        )
        ActionSheetDivider()
        // Cancel copies nothing and only clears the state.
        ActionSheetItem(label = "取消") { activeSheet.value = null }
    }
}
