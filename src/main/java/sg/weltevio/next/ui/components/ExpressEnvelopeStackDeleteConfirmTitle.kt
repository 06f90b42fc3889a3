/*
 * Holds the title of a delete confirmation as one stored lambda. The title asks whether to delete
 * this post.
 */
package sg.weltevio.next.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object ExpressEnvelopeStackDeleteConfirmTitle {
  /**
   * The title text is bold and uses the theme's onSurface color.
   */
  internal val deleteConfirmTitleBody: @Composable () -> Unit = {
    androidx.compose.material3.Text(
      "删除这条动态？",
      color = MaterialTheme.colorScheme.onSurface,
      fontWeight = FontWeight.Bold,
      fontFamily = wqyMicrohei,
    )
  }
}
