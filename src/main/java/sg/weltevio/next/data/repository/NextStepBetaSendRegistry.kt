/*
 * Deduplicates async work by key. start returns the Deferred already held for a key, or else
 * launches send in scope and stores it. Both methods are synchronized, so the lookup and the
 * insert cannot interleave across threads.
 */
package sg.weltevio.next.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal class NextStepBetaSendRegistry<T>(private val scope: CoroutineScope) {
    private val sends = LinkedHashMap<String, Deferred<T>>()

    @Synchronized
    fun start(key: String, send: suspend () -> T): Deferred<T> {
        sends[key]?.let { return it }
        // At 64 entries only the oldest completed entry is evicted. If none has completed, the map
        // keeps growing.
        if (sends.size >= 64) {
            sends.entries.firstOrNull { it.value.isCompleted }?.let { sends.remove(it.key) }
        }
        // Lazy start lets the Deferred be stored before its body runs.
        return scope.async(start = CoroutineStart.LAZY) { send() }.also {
            sends[key] = it
            it.start()
        }
    }

    @Synchronized
    fun cancelAll() {
        val pending = sends.values.toList()
        sends.clear()
        // The map is cleared first, so a later start with the same key launches fresh work.
        pending.forEach { it.cancel() }
    }
}
