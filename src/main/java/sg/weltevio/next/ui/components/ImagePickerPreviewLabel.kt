/*
 * Draws a fixed label in the wqyMicrohei font. The RowScope parameter of invoke lets it fill a
 * Row-scoped slot.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object ImagePickerPreviewLabel {
    @Composable
    fun invoke(
        it: RowScope,
    ) {
                    Text("预览", fontFamily = wqyMicrohei)
    }
}
