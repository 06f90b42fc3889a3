/*
 * Shows the reply send button's label, swapping in a fixed in-progress text while isSending is
 * true.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun MomentReplySendLabel(
    isSending: Boolean,
    sendLabel: String,
    visualTheme: MomentDetailVisualTheme,
) {
    // Padding sits on the Text itself, giving the label its own 12.dp by 7.dp inset. The colour
    // stays visualTheme.onAccent whether or not a send is in progress.
    Text(
        text = if (isSending) "发送中…" else sendLabel,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
        color = visualTheme.onAccent,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = wqyMicrohei,
        lineHeight = 18.sp,
    )
}
