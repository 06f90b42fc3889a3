/*
 * Fills the send button's row with either a text label or a small progress spinner, chosen from
 * the detail UI state and the retrying flag.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import sg.weltevio.next.ui.theme.wqyMicrohei
import sg.weltevio.next.ui.viewmodel.FeedbackThreadDetailUiState

private class FeedbackSendButtonContent(
    private val state: FeedbackThreadDetailUiState,
    private val retrying: Boolean,
) {
    @Composable
    operator fun RowScope.invoke(
        ) {
          // Show a spinner while sending or while the picked image is still being read
          if (!(state.sending || state.readingImage)) {
              // The retrying flag only picks which label is shown; it has no effect while the
              // spinner is visible.
              val text: String = if (retrying) "重试" else "发送"
              val fontFamily: FontFamily = wqyMicrohei
              Text(text, fontFamily = fontFamily, fontSize = 13.sp)
          } else {
              val modifier: Modifier = Modifier.size(16.dp)
              // The spinner uses LocalContentColor to match the button's content color, and 16.dp
              // with a 2.dp stroke keeps it near the label's size.
              CircularProgressIndicator(modifier = modifier, color = LocalContentColor.current, strokeWidth = 2.dp)
          }
      }
}
