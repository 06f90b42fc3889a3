/*
 * Draws a fixed label in the wqyMicrohei font. Its invoke takes a RowScope, so it fits a
 * Row-scoped slot.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object ImagePickerContinueSendOneLabel {
    @Composable
    fun invoke(
        it: RowScope,
    ) {
                    Text("继续发送 1 张", fontFamily = wqyMicrohei)
    }
}
