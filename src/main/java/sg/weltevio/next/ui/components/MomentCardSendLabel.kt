/*
 * Renders the send-button label for a reply composer, showing a sending text while
 * replyComposer.isSending is true, tinted with the caller-supplied primaryColor.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class MomentCardSendLabel(
    private val replyComposer: CommentComposer,
    private val primaryColor: Color,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            if (replyComposer.isSending) "发送中…" else "发送",
            color = primaryColor,
        )
    }
}
