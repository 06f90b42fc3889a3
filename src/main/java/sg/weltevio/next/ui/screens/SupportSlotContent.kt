/*
 * Supplies row content that shows a small spinner while the UI state is busy and the support label
 * otherwise. As a composable function type, it can be passed wherever row-scoped content is
 * expected.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.viewmodel.NextStepUiState

private class SupportSlotContent(
    private val state: NextStepUiState,
    private val supportLabel: String,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        if (state.busy) {
            // Tinting with LocalContentColor makes the spinner match the surrounding content color
            // instead of a fixed one.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = LocalContentColor.current,
                strokeWidth = 2.dp,
            )
        } else {
            Text(supportLabel)
        }
    }
}
