/*
 * Replaces every upstream value with true, turning any flow into a plain change signal.
 */
package sg.weltevio.next.ui.screens

import kotlinx.coroutines.flow.FlowCollector

private class MappedFlowCollector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(true)
    }
}
