/*
 * Top-bar back button whose action depends on the screen. With a detail open, it returns to the
 * list through the view model; otherwise it closes the screen via onDismiss.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import sg.weltevio.next.ui.viewmodel.NextStepUiState
import sg.weltevio.next.ui.viewmodel.NextStepViewModel

/** 顶部返回（列表关闭；详情返回列表） */
@Composable
internal fun BackButton(
    state: NextStepUiState,
    model: NextStepViewModel,
    onDismiss: () -> Unit,
) {
    // Keyed on all three inputs, so the lambda is rebuilt whenever state changes and never checks
    // a stale detailOid.
    val onBack = remember(state, model, onDismiss) { {
            if (state.detailOid != null) model.backToList() else onDismiss()
        } }
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}
