/*
 * Builds the publish button label from state. busy takes precedence and shows the
 * publishing-in-progress text, then a pending retry shows the retry text, and otherwise it shows
 * the plain publish text.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.viewmodel.NextStepUiState

internal fun submitLabel(state: NextStepUiState): @Composable RowScope.() -> Unit = {
    Text(if (state.busy) "正在发布…" else if (state.opinionRetryPending) "重试发布" else "发布")
}
