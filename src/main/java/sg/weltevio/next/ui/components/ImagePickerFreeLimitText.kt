/*
 * Shows the free-tier notice that one image can be picked at a time, and that PRO raises the limit
 * to maxSelect.
 */
package sg.weltevio.next.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun ImagePickerFreeLimitText(maxSelect: Int) {
    Text(
        text = "免费版每次可选择 1 张图片。开通 PRO 后，一次最多选择 $maxSelect 张，预览确认后整组发送。",
        fontFamily = wqyMicrohei,
        lineHeight = 22.sp,
    )
}
