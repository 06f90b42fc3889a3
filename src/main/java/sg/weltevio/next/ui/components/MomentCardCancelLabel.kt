/*
 * Renders the cancel-button label for a reply composer, switching its text while
 * replyComposer.isSending is true and drawing it in the theme's onSurfaceVariant color.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class MomentCardCancelLabel(
    private val replyComposer: CommentComposer,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            if (replyComposer.isSending) "关闭" else "取消",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
