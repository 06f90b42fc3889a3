/*
 * Draws a right-pointing arrow tinted with the theme's onSurfaceVariant colour; the null content
 * description leaves it unannounced by screen readers, so it serves only as a visual cue.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object AccountSecurityRowArrow {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.KeyboardArrowRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
