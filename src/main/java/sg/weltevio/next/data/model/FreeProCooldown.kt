/*
 * Cooldown built from server timestamps and anchored to a local elapsed-clock reading taken on
 * receipt.
 */
package sg.weltevio.next.data.model

data class FreeProCooldown(
    val serverTime: Long,
    val nextWatchAt: Long?,
    val receivedAtElapsedMillis: Long
) {
    fun remainingSeconds(nowElapsedMillis: Long): Long {
        val nextAt = nextWatchAt ?: return 0L
        val elapsed = (nowElapsedMillis - receivedAtElapsedMillis).coerceAtLeast(0L)
        val remainMs = (nextAt - serverTime - elapsed).coerceAtLeast(0L)
        // Rounds the remaining milliseconds up to whole seconds, so 1500 ms returns 2 and 1000 ms
        // returns 1.
        return remainMs / 1000 + if (remainMs % 1000 > 0) 1 else 0
    }
}
