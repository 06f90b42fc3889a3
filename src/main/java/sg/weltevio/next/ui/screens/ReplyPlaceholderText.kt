/*
 * Shows the hint text for the comment input: a generic prompt when no reply target is set,
 * otherwise a reply prompt naming the target.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import sg.weltevio.next.ui.components.CommentComposer

@Composable
internal fun ReplyPlaceholderText(replyTarget: CommentComposer) {
    // A missing name still gives the reply prompt, with the ellipsis directly after it.
    Text(
        text = if (replyTarget.replyTarget == null) "写评论..." else "回复 ${replyTarget.replyTarget?.name ?: ""}...",
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
        fontSize = 14.sp,
    )
}
