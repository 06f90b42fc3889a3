/*
 * Renders the bold 12sp action label on a PRO custom-colour card, picking one of two fixed strings
 * by whether that colour is in use.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

internal class ProCustomColorCardTextContent(
    private val inUse: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // True gives the in-use label, and false gives the apply label.
        val label = if (inUse) "正在使用" else "应用颜色"
        Text(
            text = label,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei,
        )
    }
}
