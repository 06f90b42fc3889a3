/*
 * Provides two save-button labels that show a progress text while work is underway: one follows a
 * saving flag, and the other follows the state's busy field.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.viewmodel.NextStepUiState

private class SaveButtonLabel(private val saving: Boolean) {
    @Composable
    operator fun invoke(p1: RowScope) {
                    Text(if (saving) "保存中…" else "保存")
                }
}

@Composable
internal fun RowScope.SaveButtonLabel(state: NextStepUiState) {
    Text(if (state.busy) "正在保存…" else "保存")
}
