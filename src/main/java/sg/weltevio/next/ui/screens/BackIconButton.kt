/*
 * Wraps a navigate-back callback in a composable that shows an arrow icon button, which calls the
 * callback on click.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class BackIconButton(private val onNavigateBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onNavigateBack) {
            // A null content description gives the icon no spoken label.
            Icon(Icons.Default.ArrowBack, null)
        }
    }
}
