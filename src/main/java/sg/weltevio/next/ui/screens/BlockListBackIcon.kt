/*
 * Shows the auto-mirrored back arrow, which flips in right-to-left layouts, and gives it the
 * spoken description "Back".
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object BlockListBackIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }
}
