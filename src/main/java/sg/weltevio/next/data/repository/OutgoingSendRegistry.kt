/*
 * Deduplicates concurrent sends by key. Each key maps to at most one Deferred running in the given
 * scope, and that Deferred removes its own entry when it completes. Every method and the
 * completion hook lock on the registry itself.
 */
package sg.weltevio.next.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal class OutgoingSendRegistry<T>(private val scope: CoroutineScope) {
    private val sends = linkedMapOf<String, Deferred<T>>()

    @Synchronized
    fun start(key: String, send: suspend () -> T): Deferred<T> {
        // A second call with the same key joins the send already in progress instead of starting
        // another.
        sends[key]?.let { return it }
        // A lazy start lets the entry and its completion hook be set up before send runs.
        return scope.async(start = CoroutineStart.LAZY) {
            send()
        }.also { deferred ->
            sends[key] = deferred
            deferred.invokeOnCompletion {
                synchronized(this) {
                    // The identity check stops an old send's completion from removing a newer send
                    // registered under the same key after cancelAll.
                    if (sends[key] === deferred) sends.remove(key)
                }
            }
            deferred.start()
        }
    }

    @Synchronized
    fun isSending(key: String): Boolean = sends[key]?.isCompleted == false

    @Synchronized
    fun cancelAll() {
        val activeSends = sends.values.toList()
        sends.clear()
        // Entries are cleared before cancelling, so the completion hooks find nothing to remove.
        activeSends.forEach { it.cancel() }
    }
}
