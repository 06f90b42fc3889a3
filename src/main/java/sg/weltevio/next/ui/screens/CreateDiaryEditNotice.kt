/*
 * Shows a fixed notice that an edited post must pass review again, in wqyMicrohei.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun CreateDiaryEditNotice() {
    Text(
        "编辑后的动态需要重新审核。审核通过后会重新入库，但不会重新发起同频。",
        fontFamily = wqyMicrohei
    )
}
