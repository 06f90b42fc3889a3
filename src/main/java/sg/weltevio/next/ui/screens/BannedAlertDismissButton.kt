/*
 * Provides a text button that dismisses the banned alert by writing false into the shared
 * showBannedAlert state, using one remembered handler.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun BannedAlertDismissButton(showBannedAlert: MutableState<Boolean>) {
    val onOk = remember { { showBannedAlert.value = false } }
    TextButton(onClick = onOk) { Text("确定") }
}
