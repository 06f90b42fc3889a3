/*
 * Draws a gold-tinted pill button inside a Row. It calls openFreePro when tapped and is disabled
 * while a payment is busy.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.components.ProBadgeText
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun RowScope.ProScreenFreeProAction(
    openFreePro: () -> Unit,
    isPaymentBusy: Boolean
) {
    // RoundedCornerShape(50) is a percentage of the shorter side, so the ends are fully round. The
    // fill and border reuse ProHeroGold at 13% and 32% alpha.
    Surface(
        onClick = openFreePro,
        enabled = !isPaymentBusy,
        shape = RoundedCornerShape(50),
        color = ProHeroGold.copy(alpha = 0.13f),
        border = BorderStroke(0.5.dp, ProHeroGold.copy(alpha = 0.32f)),
        modifier = Modifier.padding(end = 12.dp)
    ) {
        // The inner padding sets the pill's size around the label, and the outer end padding keeps
        // 12 dp clear after it.
        ProBadgeText(
            text = "免费领Pro",
            modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp),
            color = Color(0xFFB17000),
            fontFamily = wqyMicrohei
        )
    }
}
