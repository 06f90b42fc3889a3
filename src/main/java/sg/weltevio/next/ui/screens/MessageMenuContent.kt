/*
 * Renders the quick-action row of a message's overlay menu, with buttons for copy, quote, delete,
 * revoke and add to the sticker library. Each button appears only when its `can…` flag is true.
 * Every button's click first closes the menu by setting `showMessageMenu` to false and then does
 * its work. Copy works locally through the clipboard and a toast, while the other four hand
 * `message` to the caller's callback. All icons and labels share `overlayMenuContentColor`.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import sg.weltevio.next.domain.model.Message

@Composable
internal fun MessageMenuContent(
    canCopy: Boolean,
    overlayMenuContentColor: Color,
    copyText: String,
    context: Context,
    clipboardManager: ClipboardManager,
    canReply: Boolean,
    onReply: (Message) -> Unit,
    message: Message,
    canDeleteFailed: Boolean,
    onDeleteFailed: (Message) -> Unit,
    canRevoke: Boolean,
    onRevoke: (Message) -> Unit,
    canAddSticker: Boolean,
    onAddSticker: (Message) -> Unit,
    showMessageMenu: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each `remember` sits inside its own `if`, so turning a flag off drops that remembered
        // lambda, and turning it on again builds a new one.
        if (canCopy) {
            // Keyed on `copyText`, `context` and `clipboardManager`, the lambda is reused across
            // recompositions while those stay the same, so `MessageQuickActionItem` gets a stable
            // `onClick`; a change in any key builds a fresh lambda.
            val copyAction =
                remember(copyText, context, clipboardManager) {
                    {
                        // The menu closes before the blank check, so it dismisses whether or not
                        // anything gets copied.
                        showMessageMenu.value = false
                        // `isBlank` treats whitespace-only text as empty: for `copyText = "  "`
                        // the clipboard is left unchanged and only the short notice toast appears.
                        if (copyText.isBlank()) {
                            Toast.makeText(context, "没有可复制内容", Toast.LENGTH_SHORT).show()
                        } else {
                            // Wrapping the text in `AnnotatedString` copies it with no styling, as
                            // `ClipboardManager.setText` requires.
                            clipboardManager.setText(AnnotatedString(copyText))
                            Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            MessageQuickActionItem(
                icon = Icons.Default.ContentCopy,
                label = "复制",
                iconColor = overlayMenuContentColor,
                labelColor = overlayMenuContentColor,
                onClick = copyAction,
            )
        }
        if (canReply) {
            // Keyed on the callback and the message, so a different message or handler yields a
            // lambda that passes the current `message`.
            val replyAction =
                remember(onReply, message) {
                    {
                        // The menu state changes before the callback runs, so the callback sees
                        // the menu already closed.
                        showMessageMenu.value = false
                        onReply(message)
                    }
                }
            MessageQuickActionItem(
                icon = Icons.Default.FormatQuote,
                label = "引用",
                iconColor = overlayMenuContentColor,
                labelColor = overlayMenuContentColor,
                onClick = replyAction,
            )
        }
        if (canDeleteFailed) {
            // Shown only when the caller sets `canDeleteFailed`; this composable does not check
            // the message's send state itself.
            val deleteAction =
                remember(onDeleteFailed, message) {
                    {
                        showMessageMenu.value = false
                        onDeleteFailed(message)
                    }
                }
            MessageQuickActionItem(
                icon = Icons.Default.DeleteOutline,
                label = "删除",
                iconColor = overlayMenuContentColor,
                labelColor = overlayMenuContentColor,
                onClick = deleteAction,
            )
        }
        if (canRevoke) {
            val revokeAction =
                remember(onRevoke, message) {
                    {
                        showMessageMenu.value = false
                        onRevoke(message)
                    }
                }
            MessageQuickActionItem(
                icon = Icons.Default.Refresh,
                label = "撤回",
                iconColor = overlayMenuContentColor,
                labelColor = overlayMenuContentColor,
                onClick = revokeAction,
            )
        }
        if (canAddSticker) {
            val addStickerAction =
                remember(onAddSticker, message) {
                    {
                        showMessageMenu.value = false
                        onAddSticker(message)
                    }
                }
            MessageQuickActionItem(
                icon = Icons.Default.Add,
                label = "表情库",
                iconColor = overlayMenuContentColor,
                labelColor = overlayMenuContentColor,
                onClick = addStickerAction,
            )
        }
    }
}
