/*
 * Draws the Settings icon behind lambda_17, the last icon in the run of alternating icon and text
 * fields.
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
 * Draws AppIcons.Settings for lambda_17.
 */
internal object ComposableSingletonsHomeScreenKt9 {
  /**
   * It reads no parameters or state of its own, so recomposing it yields the same icon unless the
   * theme changes.
   */
  @Composable
  operator fun invoke() {
    // The icon comes from AppIcons, like Kt3, while Kt5 and Kt7 use LucidIcon. The draw arguments
    // are the same in all four.
    AppIcon(
            imageVector = AppIcons.Settings,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            strokeWidth = 1.6f
    )
  }
}
