/*
 * Renders one row of the chat list for a lazy list, acting as the composable item-content function
 * that receives the item scope and an index into items. A chat row is wrapped in a Box that may
 * carry an onboarding tip target. It is then drawn by SwipeActionsChatItem with delete,
 * clear-history, open, mute, pin and avatar callbacks built from repository, context and the row.
 * A lit-only row draws LitOnlyEntry inside its own tip target.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.domain.model.User
import sg.weltevio.next.ui.screens.onboarding.OnboardingPageTips
import sg.weltevio.next.ui.screens.onboarding.onboardingPageTipTarget

class ChatListContentItems(
    private val items: List<ChatListRow>,
    private val firstTipChatOid: String?,
    private val app: NextApplication,
    private val repository: ChatRepository,
    private val context: Context,
    private val onNavigateToChat: (String) -> Unit,
    private val currentUser: State<User?>,
    private val onNavigateToLitOnly: () -> Unit,
    private val onViewProfile: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Indexing throws if index is past the end of items, so the lazy list's item count must
        // come from this same items list.
        when (val row = items[index]) {
            is ChatListRow.ChatItem -> {
                val chat = row.chat
                Box(
                    // The first tip chat row and the assistant's chat are the onboarding targets
                    modifier = when {
                        // The branches are tried in order, so a chat that is both the first tip
                        // chat and the assistant chat gets only the CHAT_ROW target.
                        chat.oid == firstTipChatOid -> Modifier.onboardingPageTipTarget(OnboardingPageTips.Target.CHAT_ROW)
                        app.productFeedbackRepository.isProductAssistantChat(chat) -> Modifier.onboardingPageTipTarget(OnboardingPageTips.Target.ASSISTANT)
                        else -> Modifier
                    },
                    contentAlignment = Alignment.TopStart,
                ) {
                    val isAssistantDm =
                        app.productFeedbackRepository.isProductAssistantChat(row.chat)
                    val myName = currentUser.value?.nameColorId
                    // Each callback object is kept across recompositions and built again only when
                    // one of its keys differs, so a new row value gives fresh callbacks bound to
                    // it.
                    val swipeToDelete = remember(repository, context, row) {
                        SwipeAfterChatDelete(repository, context, row)
                    }
                    val confirmDelete = remember(repository, context, row) {
                        ContinueChatDeleteConfirm(repository, context, row)
                    }
                    val swipeClearHistory = remember(repository, row, context) {
                        ContinueChatClearHistoryConfirm(repository, row, context)
                    }
                    val onChatClick = remember(onNavigateToChat, row) {
                        OpenChat(onNavigateToChat, row)
                    }
                    // Mute and pin are suspend lambdas, so the item has to call them from a
                    // coroutine.
                    val toggleMute = remember(repository, context, row) { suspend { toggleChatMute(row, repository, context) } }
                    val togglePin = remember(repository, context, row) {
                        // The new pin state is the flip of the value read when the lambda was
                        // built, so a pinned chat sends false.
                        suspend { updatePreferences(repository, context, chat, !chat.isPinned, null) }
                    }
                    SwipeActionsChatItem(
                        chat = chat,
                        isAssistantDm = isAssistantDm,
                        nameColorId = myName,
                        onDeleteAfterCooling = swipeToDelete,
                        onConfirmDelete = confirmDelete,
                        onConfirmClearHistory = swipeClearHistory,
                        onClick = onChatClick,
                        onToggleMute = toggleMute,
                        onTogglePin = togglePin,
                        onAvatarClick = { onViewProfile(chat.peerUser.oid) },
                    )
                }
            }
            is ChatListRow.LitOnlyItem -> {
                Box(
                    modifier = Modifier.onboardingPageTipTarget(OnboardingPageTips.Target.LIT_ONLY),
                    contentAlignment = Alignment.TopStart,
                ) {
                    LitOnlyEntry(
                        summary = row.summary,
                        onClick = onNavigateToLitOnly,
                    )
                }
            }
        }
    }
}
