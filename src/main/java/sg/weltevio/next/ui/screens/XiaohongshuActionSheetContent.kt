/*
 * Fills the Xiaohongshu action sheet with two items that open profile pages and one cancel item.
 * Each item sets activeSheet to null, closing the sheet that the Xiaohongshu contact row
 * requested.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class XiaohongshuActionSheetContent(
    private val context: Context,
    private val activeSheet: MutableState<AboutActionSheet?>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Opens the profile URL through openUrl with the context from the constructor, then clears
        // activeSheet so the sheet closes after the tap.
        ActionSheetItem(
            label = "SampleAccount",
            sublabel = "官方反馈渠道",
            onClick = {
                openUrl(context, "https://www.xiaohongshu.com/user/profile/000000000000000000000001")
                activeSheet.value = null
            },
        )
        ActionSheetDivider()
        ActionSheetItem(
            label = "DemoAccount",
            sublabel = "官方通知渠道",
            onClick = {
                openUrl(context, "https://www.xiaohongshu.com/user/profile/000000000000000000000002")
                activeSheet.value = null
            },
        )
        ActionSheetDivider()
        // Cancel opens nothing and only closes the sheet.
        ActionSheetItem(label = "取消") { activeSheet.value = null }
    }
}
