/*
 * A plain Exception subclass that carries only a message supplied by the caller.
 */
package sg.weltevio.next.data.repository

class PullQuotaExceededException(message: String) : Exception(message)
