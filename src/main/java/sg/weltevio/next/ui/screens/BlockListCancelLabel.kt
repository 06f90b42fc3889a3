/*
 * Renders the cancel label in wqyMicrohei, taking a RowScope so that a row-scoped slot can pass
 * its receiver in.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object BlockListCancelLabel {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("取消", fontFamily = wqyMicrohei)
    }
}
