/*
 * Draws the Help icon behind lambda_15, which in the field order sits right after the Text body of
 * lambda_14.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.LucidIcon

/**
 * Draws LucidIcon.Help for lambda_15.
 */
internal object ComposableSingletonsHomeScreenKt7 {
  /**
   * The function takes no arguments, so its only changing input is the enclosing theme.
   */
  @Composable
  operator fun invoke() {
    // The 20 dp size, onSurfaceVariant tint and 1.6f stroke match the Kt3, Kt5 and Kt9 bodies, so
    // changing one icon's style here sets it apart from the others.
    AppIcon(
            imageVector = LucidIcon.Help,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            strokeWidth = 1.6f
    )
  }
}
