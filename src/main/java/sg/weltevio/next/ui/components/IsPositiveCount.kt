/*
 * Reports whether a count is above zero, so zero and negatives give false.
 */
package sg.weltevio.next.ui.components

private suspend fun isPositiveCount(count: Int): Boolean = count > 0
