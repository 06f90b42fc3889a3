/*
 * Storage contract the coordinator uses to keep one submission record per key across restarts.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.domain.model.CommentSubmission
import sg.weltevio.next.domain.model.CommentSubmissionKey

interface CommentSubmissionPersistence {
    fun save(submission: CommentSubmission): CommentSaveResult
    fun load(key: CommentSubmissionKey): CommentSubmission?
    fun remove(key: CommentSubmissionKey)
}
