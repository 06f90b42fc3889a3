/*
 * Emits a chip's text in HandFont at 12 sp, with 9 dp horizontal and 5 dp vertical padding.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class TemplateLabel(
    private val isSelected: Boolean,
    private val palette: XhsPalette,
    private val text: String,
) {
    @Composable
    operator fun invoke() {
        // Selected labels use palette.page so they stand out on the palette.ink fill that
        // TemplateChips gives selected chips. Other labels use palette.ink on a transparent
        // background.
        Text(
            text = text,
            modifier = Modifier.padding(
                horizontal = 9.dp,
                vertical = 5.dp,
            ),
            color = if (isSelected) palette.page else palette.ink,
            fontSize = 12.sp,
            fontFamily = HandFont,
        )
    }
}
