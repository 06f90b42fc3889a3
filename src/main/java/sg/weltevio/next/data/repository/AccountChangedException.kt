package sg.weltevio.next.data.repository

/**
 * Thrown when the account changes while a chat request is running.
 */
internal class AccountChangedException : IllegalStateException(
    "Account changed while chat request was running"
)
