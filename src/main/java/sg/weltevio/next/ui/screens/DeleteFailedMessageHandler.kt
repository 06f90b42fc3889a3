/*
 * Wraps deleteFailedMessage as a (Message) -> Unit callback, holding the coroutine scope,
 * repository, chat id, context and both message-list states, so a caller can delete a failed
 * message by passing only the message.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.domain.model.Message

internal class DeleteFailedMessageHandler(
    private val scope: CoroutineScope,
    private val repository: ChatRepository,
    private val chatOid: String,
    private val context: Context,
    private val messages: MutableState<List<Message>>,
    private val liveMessagesBeforeQuote: MutableState<List<Message>>,
) : (Message) -> Unit {
    override fun invoke(it: Message) {
        deleteFailedMessage(scope, repository, chatOid, context, messages, liveMessagesBeforeQuote, it)
    }
}
