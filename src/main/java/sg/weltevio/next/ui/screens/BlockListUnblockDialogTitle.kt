/*
 * Renders the unblock dialog's title in bold wqyMicrohei. No style argument is given, so it takes
 * the surrounding default text style.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object BlockListUnblockDialogTitle {
    @Composable
    operator fun invoke() {
        Text(
            "解除拉黑",
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei,
        )
    }
}
