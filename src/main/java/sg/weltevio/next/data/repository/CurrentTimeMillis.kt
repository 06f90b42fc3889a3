/*
 * Supplies the current wall-clock time in milliseconds as a function.
 */
package sg.weltevio.next.data.repository

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
