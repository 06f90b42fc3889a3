/*
 * Holds per-resource balances in memory as a StateFlow map for collectors to observe; replaceAll
 * sets whole values and addOptimistic applies local deltas.
 */
package sg.weltevio.next.data.local

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object ResourceBalanceStore {
    private val _balances = MutableStateFlow<Map<String, Int>>(emptyMap())
    val balances: StateFlow<Map<String, Int>> = _balances.asStateFlow()

    fun balance(resourceType: String): Int = _balances.value[resourceType]?.coerceAtLeast(0) ?: 0

    fun replaceAll(balances: Map<String, Int>) {
        _balances.value = balances.mapValues { (_, value) -> value.coerceAtLeast(0) }
    }

    fun addOptimistic(resourceType: String, delta: Int) {
        if (delta == 0) return
        _balances.update {
            it.toMutableMap().apply {
                // Deltas are not clamped here: a balance of 2 plus a delta of -5 stores -3, which
                // balance reports as 0 while the flow still shows -3.
                this[resourceType] = (this[resourceType] ?: 0) + delta
            }
        }
    }
}
