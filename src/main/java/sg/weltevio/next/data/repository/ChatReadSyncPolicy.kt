/*
 * Gives readChat the delay before each read-sync attempt: three attempts for lit-only chats, one
 * otherwise.
 */
package sg.weltevio.next.data.repository

object ChatReadSyncPolicy {
    /**
     * Retries wait 300 ms, then 1 s, after each failed attempt.
     */
    private val persistentRetryDelaysMillis = listOf(0L, 300L, 1_000L)

    fun retryDelaysMillis(isLitOnly: Boolean): List<Long> =
        if (isLitOnly) {
            persistentRetryDelaysMillis
        } else {
            listOf(0L)
        }
}
