/*
 * Draws the send button's icon, tinted with the theme's primary color when the draft has visible
 * text and with a faint 30%-alpha variant color otherwise.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import sg.weltevio.next.ui.components.CommentComposer

@Composable
internal fun SendButtonIcon(commentText: CommentComposer) {
    Icon(
        Icons.Rounded.Send,
        contentDescription = "Send",
        tint =
            if (commentText.content.isNotBlank()) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f)
            },
    )
}
