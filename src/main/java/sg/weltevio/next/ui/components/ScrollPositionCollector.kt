/*
 * Saves each emitted index and offset pair to EnvelopeScrollSession, skipping emissions while the
 * list reports no items so an empty layout writes nothing.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

private class ScrollPositionCollector(
    private val listState: LazyListState,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (index, offset) = value
        if (listState.layoutInfo.totalItemsCount > 0) {
            EnvelopeScrollSession.save(index, offset)
        }
    }
}
