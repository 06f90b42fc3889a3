/*
 * Shows the Cancel text 取消 in wqyMicrohei and sets no color of its own. invoke has no operator
 * modifier, so callers must call it by name.
 */
package sg.weltevio.next.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object DiaryCardCancelLabel {
    @Composable
    fun invoke() {
        Text("取消", fontFamily = wqyMicrohei)
    }
}
