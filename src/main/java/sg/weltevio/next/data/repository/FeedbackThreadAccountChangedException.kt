/*
 * Fixed-message error; feedbackThreadErrorMessage treats it as unknown and gives the generic retry
 * text.
 */
package sg.weltevio.next.data.repository

class FeedbackThreadAccountChangedException : Exception("Account changed")
