/*
 * Applies product-feedback UI events to the chat detail screen's state. Each event's message is
 * cached in the repository and merged into the shared messages list. Assistant, ticket and discard
 * messages are also marked read and scrolled to. A discarded session also drops unsent outgoing
 * messages, records its draft oid and resets the composer. All screen state lives in the
 * MutableState objects the caller passes in, so every change shows wherever those states are read.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import sg.weltevio.next.data.local.ChatDraftStore
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.domain.model.Message
import sg.weltevio.next.domain.model.isUnsentOutgoingFor
import sg.weltevio.next.ui.viewmodel.ProductFeedbackUiEvent

internal class ChatDetailFeedbackCollector(
    private val repository: ChatRepository,
    private val chatOid: String,
    private val draftStore: ChatDraftStore,
    private val myUserOid: String,
    private val messages: MutableState<List<Message>>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val locallyDiscardedFeedbackDraftOids: MutableState<Set<String>>,
    private val inputText: MutableState<TextFieldValue>,
    private val feedbackDraftToDiscard: MutableState<String?>,
    private val showFeedbackDiscardedNotice: MutableState<Boolean>,
) : FlowCollector<ProductFeedbackUiEvent> {
    /**
     * Called once per event collected from the flow; suspends while the repository calls run.
     */
    override suspend fun emit(value: ProductFeedbackUiEvent) {
        when (value) {
            is ProductFeedbackUiEvent.AssistantMessage -> {
                repository.cacheMessage(chatOid, value.message)
                // The new message goes in the first list and the current messages in the second.
                messages.value = mergeMessageLists(listOf(value.message), messages.value)
                // Runs after the message is cached and shown, passing its oid as the read position
                // for this chat.
                repository.readChat(chatOid, value.message.oid)
                scrollToLatestMessage(scope, listState)
            }

            is ProductFeedbackUiEvent.TicketMessage -> {
                repository.cacheMessage(chatOid, value.message)
                messages.value = mergeMessageLists(listOf(value.message), messages.value)
                repository.readChat(chatOid, value.message.oid)
                scrollToLatestMessage(scope, listState)
            }

            is ProductFeedbackUiEvent.HelpfulnessMessage -> {
                // Helpfulness messages are cached and shown but neither marked read nor scrolled
                // to.
                repository.cacheMessage(chatOid, value.message)
                messages.value = mergeMessageLists(listOf(value.message), messages.value)
            }

            is ProductFeedbackUiEvent.ResolutionMessage -> {
                repository.cacheMessage(chatOid, value.message)
                messages.value = mergeMessageLists(listOf(value.message), messages.value)
            }

            is ProductFeedbackUiEvent.SessionDiscarded -> {
                // Clears unsent outgoing messages in storage and in memory, so the list matches
                // the repository.
                repository.clearUnsentOutgoingMessages(chatOid)
                messages.value = messages.value.filterNot { it.isUnsentOutgoingFor(myUserOid) }
                // Set addition, so a repeated draft oid leaves the set unchanged.
                locallyDiscardedFeedbackDraftOids.value =
                    locallyDiscardedFeedbackDraftOids.value + value.draftOid
                // The discard message is optional; when it is null nothing is added, but the
                // composer is still reset below.
                value.message?.let { discardMessage ->
                    repository.cacheMessage(chatOid, discardMessage)
                    messages.value = mergeMessageLists(listOf(discardMessage), messages.value)
                    repository.readChat(chatOid, discardMessage.oid)
                    scrollToLatestMessage(scope, listState)
                }
            }
        }
        // Only a discarded session resets the composer and shows the notice.
        if (value is ProductFeedbackUiEvent.AssistantMessage ||
            value is ProductFeedbackUiEvent.TicketMessage ||
            value is ProductFeedbackUiEvent.HelpfulnessMessage ||
            value is ProductFeedbackUiEvent.ResolutionMessage
        ) {
            return
        }
        // Both the text field and the stored draft are cleared, so the discarded text is not
        // restored later.
        inputText.value = TextFieldValue("")
        draftStore.clearDraft(myUserOid, chatOid)
        // Clears the pending discard request; the notice flag is set to true here and is never
        // reset in this class.
        feedbackDraftToDiscard.value = null
        showFeedbackDiscardedNotice.value = true
    }
}
