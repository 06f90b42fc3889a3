/*
 * Exception subclass built from a message string alone, so no cause is attached.
 */
package sg.weltevio.next.data.repository

class ProductFeedbackException(message: String) : Exception(message)
