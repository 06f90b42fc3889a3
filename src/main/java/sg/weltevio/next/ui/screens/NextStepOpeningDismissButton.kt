package sg.weltevio.next.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** 打开页：关闭 */
@Composable
private fun OpeningDismissButton(onDismiss: () -> Unit) = IconButton(onClick = onDismiss) {
}
