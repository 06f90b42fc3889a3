/*
 * Merges outgoing photo updates for one chat into the shown message list and records each update's
 * client message id in the shared session set. Updates from another owner or chat are dropped. In
 * the search window, only messages already listed are merged.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import sg.weltevio.next.data.repository.OutgoingPhotoUpdate
import sg.weltevio.next.domain.model.Message

internal class ChatDetailOutgoingPhotoCollector(
    private val myUserOid: String,
    private val chatOid: String,
    private val sessionOutgoingClientIds: MutableSet<String>,
    private val searchWindowActive: MutableState<Boolean>,
    private val messages: MutableState<List<Message>>,
) : FlowCollector<OutgoingPhotoUpdate> {
    override suspend fun emit(update: OutgoingPhotoUpdate) {
        if (update.ownerId != myUserOid || update.chatOid != chatOid) return
        // The client id is recorded before the search-window check, so an update that is not
        // merged is still counted as sent in this session.
        update.message.clientMsgId?.let { sessionOutgoingClientIds.add(it) }
        // In the search window only messages already shown there are updated.
        if (searchWindowActive.value) {
            val found = messages.value.any {
                // Matching by client id as well lets a listed pending photo match an update whose
                // oid differs from the listed one.
                it.oid == update.message.oid || (it.clientMsgId != null && it.clientMsgId == update.message.clientMsgId)
            }
            if (!found) return
        }
        messages.value = mergeMessageLists(listOf(update.message), messages.value)
    }
}
