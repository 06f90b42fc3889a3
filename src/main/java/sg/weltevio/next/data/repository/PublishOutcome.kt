/*
 * Publishes a draft snapshot remotely for the owner via timed, returning the diary or rethrowing
 * the failure.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.data.local.LocalDiaryDraft
import sg.weltevio.next.domain.model.Diary

internal suspend fun DiaryDraftSyncCoordinator.publishOutcome(
    ownerId: String,
    snapshot: LocalDiaryDraft
): Diary {
    return timed { remote.publish(ownerId, snapshot) }.getOrThrow()
}
