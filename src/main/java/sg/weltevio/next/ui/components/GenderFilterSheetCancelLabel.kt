/*
 * Draws a fixed cancel label in the muted onSurfaceVariant colour and the wqyMicrohei font.
 * GenderFilterSheetSingletons wraps invoke in a lambda that passes its RowScope argument through.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object GenderFilterSheetCancelLabel {
    @Composable
    fun invoke(
        it: RowScope,
    ) {
                Text(
                    "取消",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontFamily = wqyMicrohei
                )
    }
}
