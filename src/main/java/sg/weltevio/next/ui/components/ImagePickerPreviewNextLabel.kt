/*
 * Draws a bold, fixed label in the wqyMicrohei font. Its invoke takes a RowScope parameter,
 * matching Row-scoped content slots.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object ImagePickerPreviewNextLabel {
    @Composable
    fun invoke(
        it: RowScope,
    ) {
                    Text("下一步", fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
    }
}
