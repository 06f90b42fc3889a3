/*
 * Reports a published diary whose local draft cleanup failed, keeping that diary and the cause.
 */
package sg.weltevio.next.data.repository

import java.io.IOException

import sg.weltevio.next.domain.model.Diary

class PublishedDiaryCleanupException(
    val diary: Diary,
    cause: Throwable
) : IOException("日记已发布，本机草稿清理尚未完成，请勿再次发布。稍后进入草稿箱可重试清理。", cause)
