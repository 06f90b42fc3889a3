/*
 * Holds a suspend block and runs it through an invoke that extends CoroutineScope.
 */
package sg.weltevio.next.data.repository

import kotlinx.coroutines.CoroutineScope

private class TimedBlock(
    private val block: suspend () -> Any?
) {
    suspend operator fun CoroutineScope.invoke(): Any? = block()
}
