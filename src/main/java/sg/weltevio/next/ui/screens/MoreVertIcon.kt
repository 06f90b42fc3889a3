/*
 * Draws the Material MoreVert icon tinted onSurface at Icon's default size, with the English
 * content description "More" for accessibility services.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun MoreVertIcon() {
    Icon(
        imageVector = Icons.Default.MoreVert,
        contentDescription = "More",
        tint = MaterialTheme.colorScheme.onSurface,
    )
}
