/*
 * Turns an owner id into a stream of chat user update lists and forwards every list into
 * collector. emitAll suspends until the chosen source completes or the collecting coroutine is
 * cancelled.
 */
package sg.weltevio.next.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

import sg.weltevio.next.domain.model.ChatUserUpdate

internal class ChatRepositorySpecialFlatMapLatest2(
        private val repository: ChatRepository,
    ) {
    suspend operator fun invoke(collector: FlowCollector<List<ChatUserUpdate>>, value: String?) {
            // A null owner emits one empty update list; each non-null owner gets its own
            // allUpdatesBlock flow.
            val ownerId: String? = value
            val source: Flow<List<ChatUserUpdate>>
            if (ownerId != null) {
                // flow wraps allUpdatesBlock lazily, so the block runs anew each time the source
                // is collected.
                source = flow(allUpdatesBlock(repository, ownerId))
            } else {
                source = flowOf(emptyList<ChatUserUpdate>())
            }
            collector.emitAll(source)
        }
}
