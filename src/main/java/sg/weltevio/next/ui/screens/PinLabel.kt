/*
 * Shows "置顶" (pin to top) in wqyMicrohei with the surrounding content color.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun PinLabel() {
    Text(
        text = "置顶",
        fontFamily = wqyMicrohei,
    )
}
