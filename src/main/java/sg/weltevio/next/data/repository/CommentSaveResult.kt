/*
 * Enum of exactly three outcome values, declared in the order SAVED, FULL, UNAVAILABLE.
 */
package sg.weltevio.next.data.repository

enum class CommentSaveResult {
    SAVED,
    FULL,
    UNAVAILABLE,
}
