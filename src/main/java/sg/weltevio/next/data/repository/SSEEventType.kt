/*
 * Defines fixed string names for server-sent event kinds, such as new moments, new messages,
 * revocations and pings.
 */
package sg.weltevio.next.data.repository

/** SSE event type constants. */
object SSEEventType {
    const val NEW_MOMENT   = "new_moment"
    const val NEW_MSG      = "new_msg"
    const val MSG_REVOKED  = "msg_revoked"
    const val ECHO_REFILL  = "echo_refill"
    const val PING         = "ping"
}
