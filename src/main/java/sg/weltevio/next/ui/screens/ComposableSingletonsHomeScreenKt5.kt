package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.LucidIcon

/**
 * Draws LucidIcon.Image for lambda_13, with the same 20 dp size and 1.6f stroke as the other
 * icon bodies.
 */
internal object ComposableSingletonsHomeScreenKt5 {
  @Composable
  operator fun invoke() {
    // The tint is read from MaterialTheme during composition, so a colour scheme change redraws
    // this icon with the new onSurfaceVariant.
    AppIcon(
            imageVector = LucidIcon.Image,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            strokeWidth = 1.6f
    )
  }
}
