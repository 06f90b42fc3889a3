/*
 * Turns an owner id into a stream of chat lists and forwards every list into collector. A non-null
 * owner gets the lists produced by allChatsBlock, and a null owner gets a single empty list.
 */
package sg.weltevio.next.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

import sg.weltevio.next.domain.model.Chat

internal class ChatRepositorySpecialFlatMapLatest1(
        private val repository: ChatRepository,
    ) {
    suspend operator fun invoke(collector: FlowCollector<List<Chat>>, value: String?) {
            val ownerId: String? = value
            val source: Flow<List<Chat>>
            if (ownerId != null) {
                // flow wraps the block lazily, so allChatsBlock runs anew each time this source is
                // collected.
                source = flow(allChatsBlock(repository, ownerId))
            } else {
                source = flowOf(emptyList<Chat>())
            }
            collector.emitAll(source)
        }
}
