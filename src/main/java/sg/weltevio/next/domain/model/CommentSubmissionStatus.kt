/*
 * Lists the states a comment submission can be in.
 */
package sg.weltevio.next.domain.model

enum class CommentSubmissionStatus {
    SENDING,
    SUCCEEDED,
    FAILED,
    UNCERTAIN,
    DISCARDED,
}
