/*
 * Supplies the row content for a custom-colour card while PRO is locked. It shows a bold white
 * badge label in the wqyMicrohei font, and the badge hands taps to onOpenPro.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.components.ProBadgeText
import sg.weltevio.next.ui.theme.wqyMicrohei

internal class LockedCustomColorCardContent(
    private val onOpenPro: () -> Unit,
) : @Composable (RowScope) -> Unit {
    /**
     * The RowScope parameter only satisfies the slot's function type, and the badge ignores it.
     */
    @Composable
    override fun invoke(scope: RowScope) {
        ProBadgeText(
            text = "了解 PRO",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei,
            onProClick = onOpenPro,
        )
    }
}
