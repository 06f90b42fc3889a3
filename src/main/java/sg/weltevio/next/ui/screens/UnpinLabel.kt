/*
 * Shows "取消置顶" (unpin) in wqyMicrohei, taking the surrounding content color like PinLabel.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun UnpinLabel() {
    Text(
        text = "取消置顶",
        fontFamily = wqyMicrohei,
    )
}
