/*
 * Dismiss button for the multi-select PRO dialog; its remembered click lambda hides the dialog by
 * setting showMultiSelectProDialog to false.
 */
package sg.weltevio.next.ui.components

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ImagePickerMultiSelectProDismissButton(showMultiSelectProDialog: MutableState<Boolean>) {
    val dismiss = remember { { showMultiSelectProDialog.value = false } }
    TextButton(onClick = dismiss) { androidx.compose.material3.Text("我知道了") }
}
