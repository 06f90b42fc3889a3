/*
 * Shows a close-icon button that calls onCancel when tapped, and gives screen readers "取消" as the
 * icon's spoken label.
 */
package sg.weltevio.next.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun CancelIconButton(onCancel: () -> Unit) {
    IconButton(onClick = onCancel) {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "取消"
        )
    }
}
