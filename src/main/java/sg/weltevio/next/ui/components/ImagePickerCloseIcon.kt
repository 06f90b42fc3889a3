/*
 * Draws the Material Close icon tinted with the theme's onSurface colour and labelled "Close" for
 * accessibility services.
 */
package sg.weltevio.next.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object ImagePickerCloseIcon {
    @Composable
    fun invoke() {
        Icon(Icons.Default.Close, "Close", tint = MaterialTheme.colorScheme.onSurface)
    }
}
