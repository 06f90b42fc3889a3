/*
 * Content for the secondary sample in the theme colour preview. It draws a bold 13sp label in the
 * given fill colour, with the same padding and font as the primary sample.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

internal class ThemeColorPreviewSecondaryContent(
    private val fillColor: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            modifier = labelPadding,
            text = "次级",
            color = this.fillColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei
        )
    }

    companion object {
        /**
         * Built once in the companion and shared by all instances, with values matching the
         * primary sample so both preview labels line up in size.
         */
        private val labelPadding: Modifier = Modifier.padding(horizontal = 16.dp, vertical = 11.dp)
    }
}
