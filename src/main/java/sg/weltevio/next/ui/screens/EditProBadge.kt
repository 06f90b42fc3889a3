/*
 * Passes the literal "编辑  PRO" (two spaces before PRO) to ProBadgeText, in onSurface color and the
 * wqyMicrohei font.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.components.ProBadgeText
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun EditProBadge() {
    ProBadgeText(
        text = "编辑  PRO",
        color = MaterialTheme.colorScheme.onSurface,
        fontFamily = wqyMicrohei,
    )
}
