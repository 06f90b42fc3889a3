/*
 * Draws one fixed Switch icon for lambda_11 with no inputs, so every use of that field draws the
 * same icon.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.AppIcons

/**
 * Draws AppIcons.Switch at 20 dp for lambda_11.
 */
internal object ComposableSingletonsHomeScreenKt3 {
  @Composable
  operator fun invoke() {
    // The tint is read from MaterialTheme.colorScheme during composition, so the color follows the
    // theme around each call site.
    AppIcon(
            imageVector = AppIcons.Switch,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            strokeWidth = 1.6f
    )
  }
}
