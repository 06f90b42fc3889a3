/*
 * Shows a deletion notice in the surface text color, choosing one of two fixed texts by isPro.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun DeleteNoticeText(isPro: Boolean) {
    Text(
        text = if (isPro) "删除后将在回收站保留 72 小时，期间可随时恢复。最多保留最近 100 条。"
        else "删除后保留 72 小时；在此期间开通 PRO，可前往回收站恢复。",
        color = MaterialTheme.colorScheme.onSurface,
        fontFamily = wqyMicrohei
    )
}
