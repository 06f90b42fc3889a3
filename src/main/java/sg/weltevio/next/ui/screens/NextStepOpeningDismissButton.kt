/*
 * Close icon for the opening screen that passes its click straight to the caller's onDismiss
 * callback and keeps no state of its own.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** 打开页：关闭 */
@Composable
internal fun OpeningDismissButton(onDismiss: () -> Unit) = IconButton(onClick = onDismiss) {
    Icon(Icons.Default.Close, contentDescription = "关闭")
}
