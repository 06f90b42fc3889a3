/*
 * Shows a text button labeled cancel, drawn in the wqyMicrohei font, that sets the shared dialog
 * flag to false when clicked.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
private fun DeleteConfirmButton(showDeleteConfirmDialog: MutableState<Boolean>) {
    // remember keeps one click lambda across recompositions, and that lambda captures the state
    // object from the first composition.
    TextButton(
        onClick = remember { { showDeleteConfirmDialog.value = false } },
        content = { Text("取消", fontFamily = wqyMicrohei) }
    )
}
