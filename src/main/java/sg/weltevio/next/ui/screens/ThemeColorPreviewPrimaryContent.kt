/*
 * Content for the primary-button sample in the theme colour preview. It draws a bold 13sp label,
 * padded 16dp by 11dp, in the fill's onFill colour.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.ThemeFill
import sg.weltevio.next.ui.theme.wqyMicrohei

internal class ThemeColorPreviewPrimaryContent(
    private val fill: ThemeFill,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            modifier = labelPadding,
            text = "主要按钮",
            color = fill.onFill,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei
        )
    }

    companion object {
        /**
         * Kept in the companion so every instance shares one padding modifier instead of building
         * a new one on each recomposition.
         */
        private val labelPadding: Modifier = Modifier.padding(horizontal = 16.dp, vertical = 11.dp)
    }
}
