/*
 * Exception whose message is declared non-null, overriding Throwable's nullable message.
 */
package sg.weltevio.next.data.repository

class NextStepException(override val message: String) : Exception(message)
