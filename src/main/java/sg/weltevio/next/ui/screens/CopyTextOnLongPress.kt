/*
 * Does the same long-press copy as copyCommentOnLongPress, but for any string. A long press on the
 * receiver's pointer scope hands copyText to copyCommentText with the haptic, clipboard and
 * context arguments.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.ClipboardManager

internal suspend fun PointerInputScope.copyTextOnLongPress(
    copyText: String,
    haptic: HapticFeedback,
    clipboardManager: ClipboardManager,
    context: Context
) {
    detectTapGestures(
        onLongPress = {
            copyCommentText(haptic, clipboardManager, context, copyText)
        }
    )
}
