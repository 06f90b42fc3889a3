package sg.weltevio.next.domain.model

/**
 * String constants for message status.
 */
object MessageStatus {
    const val VISIBLE = "visible"
    const val REVOKED = "revoked"
}
