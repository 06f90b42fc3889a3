/*
 * Renders the block-list screen title in bold wqyMicrohei on top of titleMedium; the explicit
 * weight and font family take precedence over any that titleMedium sets.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object BlockListTitle {
    @Composable
    operator fun invoke() {
        Text(
            "黑名单",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei,
        )
    }
}
