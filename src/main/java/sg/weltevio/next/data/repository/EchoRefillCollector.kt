package sg.weltevio.next.data.repository

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

// Forwards the pack oid of every "echo_refill" server event to the refill channel.
internal class EchoRefillCollector(
    private val refillSignals: Channel<String>
) : FlowCollector<SSEEvent> {
    override suspend fun emit(value: SSEEvent) {
        if (value.eventType == "echo_refill") {
            // Events without pack_oid are dropped.
            val packOid = value.data.getAsJsonPrimitive("pack_oid")?.asString ?: return
            // trySend never suspends the stream; a full or closed channel loses the signal.
            refillSignals.trySend(packOid)
        }
    }
}
