/*
 * Retry-button label on a failed-item card, chosen from two flags.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.theme.appThemeFill
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 失败条目卡片上重传按钮的文字，随是否正在重传、本地是否还有 ZIP 而变化。
 */
@Composable
internal fun RowScope.FailedItemCardRetryLabel(
    isRetrying: Boolean,
    hasLocalZip: Boolean,
) {
    // isRetrying is checked first, so (true, false) still shows the uploading text; only (false,
    // false) asks to pick the ZIP again.
    Text(
        "${if (isRetrying) "上传中…" else if (hasLocalZip) "重新上传这一条" else "重新选择 ZIP 后可补传"}",
        color = appThemeFill().onFill,
        fontWeight = FontWeight.Bold,
        fontFamily = wqyMicrohei,
    )
}
