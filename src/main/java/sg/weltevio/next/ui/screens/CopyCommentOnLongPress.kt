/*
 * Listens for tap gestures on the receiver's pointer scope. On a long press, it passes the given
 * comment's content to copyCommentText, together with the haptic, clipboard and context arguments.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.ClipboardManager
import sg.weltevio.next.domain.model.Comment

internal suspend fun PointerInputScope.copyCommentOnLongPress(
    comment: Comment,
    haptic: HapticFeedback,
    clipboardManager: ClipboardManager,
    context: Context
) {
    // detectTapGestures keeps suspending while gestures are handled, so this call returns only
    // when the pointer scope is cancelled.
    detectTapGestures(
        onLongPress = {
            copyCommentText(haptic, clipboardManager, context, comment.content)
        }
    )
}
