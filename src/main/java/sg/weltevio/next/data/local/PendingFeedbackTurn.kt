package sg.weltevio.next.data.local

/**
 * A queued feedback turn waiting to be delivered.
 */
data class PendingFeedbackTurn(
    val userOid: String,
    val chatOid: String,
    val messageOid: String,
    val messageType: String,
    val enqueuedAtMillis: Long,
)
