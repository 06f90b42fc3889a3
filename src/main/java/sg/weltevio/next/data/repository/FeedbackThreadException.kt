/*
 * Error whose message feedbackThreadErrorMessage shows, trimmed, when it isn't blank.
 */
package sg.weltevio.next.data.repository

class FeedbackThreadException(message: String) : Exception(message)
