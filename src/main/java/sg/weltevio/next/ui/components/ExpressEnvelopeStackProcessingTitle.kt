/*
 * Keeps one composable lambda that draws a bold, fixed title in onSurface colour and the
 * wqyMicrohei font, so every caller passes the same instance.
 */
package sg.weltevio.next.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object ExpressEnvelopeStackProcessingTitle {
  internal val processingTitleBody: @Composable () -> Unit = {
    androidx.compose.material3.Text(
      "系统正在寻找同频中",
      color = MaterialTheme.colorScheme.onSurface,
      fontWeight = FontWeight.Bold,
      fontFamily = wqyMicrohei,
    )
  }
}
