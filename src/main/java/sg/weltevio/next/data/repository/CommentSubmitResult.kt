/*
 * Outcomes of a submit call, telling the caller why a send did not start.
 */
package sg.weltevio.next.data.repository

enum class CommentSubmitResult {
    STARTED, ALREADY_SENDING, CONFIRM_UNCERTAIN, BUSY, ACCOUNT_CHANGED, INVALID_DRAFT
}
