/*
 * Blocks a chat peer through the repository, and only when that call succeeds removes the peer's
 * moments and this chat, closes the block dialog and passes the screen state to exitChatToList to
 * leave the conversation. On failure it only shows a toast with the error message and leaves the
 * dialog and all state untouched.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.domain.model.Message

/**
 * Must be called from a coroutine. Most of the state holders are not read here and are only passed
 * through to exitChatToList.
 */
internal suspend fun blockChatUser(
    repository: ChatRepository,
    targetUserOid: String,
    reason: String,
    detail: String,
    app: NextApplication,
    chatOid: String,
    context: Context,
    showBlockDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    isFeedbackAssistant: Boolean,
    onNavigateBack: () -> Unit,
    isPro: Boolean,
    searchWindowActive: MutableState<Boolean>,
    liveMessagesBeforeQuote: MutableState<List<Message>>,
    messages: MutableState<List<Message>>,
    searchAnchorOid: MutableState<String?>,
    searchHasMoreAfter: MutableState<Boolean>,
    searchWindowError: MutableState<String?>,
    liveTimeline: MutableState<ChatTimelineWindow?>,
    hasMoreHistory: MutableState<Boolean>,
    listState: LazyListState,
) {
    repository.blockUser(targetUserOid, reason, detail)
        .onSuccess {
            // The local cleanup runs after the server-side block has succeeded, so a failed block
            // never deletes the moments or the chat.
            app.diaryRepository.deleteMomentsByOwnerOid(targetUserOid)
            repository.deleteChat(chatOid)
            Toast.makeText(context, "已拉黑", Toast.LENGTH_SHORT).show()
            showBlockDialog.value = false
            exitChatToList(
                repository, chatOid, scope, isFeedbackAssistant, onNavigateBack, isPro,
                searchWindowActive, liveMessagesBeforeQuote, messages, searchAnchorOid,
                searchHasMoreAfter, searchWindowError, liveTimeline, hasMoreHistory, listState
            )
        }
        .onFailure { error ->
            Toast.makeText(context, "拉黑失败: ${error.message}", Toast.LENGTH_SHORT).show()
        }
}
