package sg.weltevio.next.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each string of [source] to whether it is non-null and non-empty. */
internal class NonEmptyFlow(private val source: Flow<String?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Both null and "" emit false. Each upstream value yields exactly one emission, in order.
        source.collect { value -> collector.emit(!value.isNullOrEmpty()) }
    }
}
