package sg.weltevio.next.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

import sg.weltevio.next.domain.model.Message

private class ChatRepositorySpecialFlatMapLatest2(
        private val repository: ChatRepository,
    ) {
    suspend operator fun invoke(collector: FlowCollector<Any?>, value: Any?) {
            // A null owner emits one empty message list; each non-null owner gets its own
            // allUpdatesBlock flow.
            val ownerId: String? = value as String?
            val source: Flow<Any?>
            if (ownerId != null) {
                source = flow(allUpdatesBlock(repository, ownerId))
            } else {
                source = flowOf(emptyList<Message>())
            }
            collector.emitAll(source)
        }
}
