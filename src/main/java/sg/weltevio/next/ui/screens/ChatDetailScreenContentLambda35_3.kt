/*
 * Fills the chat-detail top-bar action row, using isFeedbackAssistant to pick one of two mutually
 * exclusive controls. For a feedback assistant chat, it shows an entry button with the count of
 * threads needing a reply, and that button opens FeedbackThreadsActivity. Otherwise, it shows an
 * overflow button whose dropdown visibility lives in showMenu. The dropdown items are delegated to
 * ChatDetailScreenContentLambda35_3_2_3, which gets the same dialog and block state holders and
 * sets them.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import sg.weltevio.next.ui.components.FeedbackThreadSummary

internal class ChatDetailScreenContentLambda35_3(private val isFeedbackAssistant: Boolean, private val feedbackThreads: FeedbackThreadSummary, private val context: Context, private val myUserOid: String?, private val overlayMenuColor: Long, private val showMenu: MutableState<Boolean>, private val chatOid: String, private val showReportDialog: MutableState<Boolean>, private val iBlocked: MutableState<Boolean>, private val showUnblockConfirm: MutableState<Boolean>, private val showBlockDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        if (isFeedbackAssistant) {
            val needsReplyCount = feedbackThreads.needsReplyCount
            // Keyed on context and myUserOid, so a changed user id yields a new callback; a null
            // id is passed on through orEmpty() rather than as null.
            val onOpenThreads = remember(context, myUserOid) {
                { FeedbackThreadsActivity.open(context, myUserOid.orEmpty()) }
            }
            FeedbackThreadsEntryButton(needsReplyCount, onOpenThreads)
        }
        if (!isFeedbackAssistant) {
            // Box holding the overflow menu button and its dropdown.
            Box {
                val onMenuClick = remember { { showMenu.value = true } }
                IconButton(onClick = onMenuClick, content = ComposableSingletonsChatDetailScreen.lambda2)
                val expanded = showMenu.value
                val onDismissRequest = remember { { showMenu.value = false } }
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = onDismissRequest,
                    containerColor = Color(overlayMenuColor.toULong()),
                ) {
                    ChatDetailScreenContentLambda35_3_2_3(context, chatOid, showMenu, showReportDialog, iBlocked, showUnblockConfirm, showBlockDialog)()
                }
            }
        }
    }
}
