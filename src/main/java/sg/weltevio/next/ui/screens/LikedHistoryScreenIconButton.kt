/*
 * Close button that calls onDismiss when tapped; its icon has a null content description, so it
 * carries no spoken label of its own.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun LikedHistoryScreenIconButton(onDismiss: () -> Unit) {
    IconButton(
        onClick = onDismiss,
        content = {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = null
            )
        }
    )
}
