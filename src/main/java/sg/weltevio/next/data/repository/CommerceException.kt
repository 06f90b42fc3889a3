/*
 * This is the failure type that wraps each non-cancellation request error, and it keeps the cause.
 */
package sg.weltevio.next.data.repository

class CommerceException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
