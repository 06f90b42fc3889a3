package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.viewmodel.NextStepUiState

/**
 * The label switches to the saving text whenever state.busy is true.
 */
@Composable
internal fun RowScope.SaveButtonLabel(state: NextStepUiState) {
    Text(if (state.busy) "正在保存…" else "保存")
}
