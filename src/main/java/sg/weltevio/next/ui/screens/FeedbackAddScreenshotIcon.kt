/*
 * Draws the screenshot-attachment icon for the feedback thread screen, taking its tint from the
 * detail UI state so that it looks enabled only while state.canPickImage is true.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.LucidIcon
import sg.weltevio.next.ui.viewmodel.FeedbackThreadDetailUiState

private class FeedbackAddScreenshotIcon(
    private val state: FeedbackThreadDetailUiState,
) {
    @Composable
    operator fun invoke(
        ) {
          val imageVector: ImageVector = LucidIcon.Image
          // Dimmed tint while no image can be picked
          val tint: Color = if (state.canPickImage) {
              MaterialTheme.colorScheme.primary
          } else {
              // Half alpha on the variant color keeps the icon visible but reads as disabled; the
              // icon itself is not made non-clickable here.
              MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
          }
          val modifier: Modifier = Modifier.size(23.dp)
          AppIcon(imageVector, "添加反馈截图", modifier, tint)
      }
}
