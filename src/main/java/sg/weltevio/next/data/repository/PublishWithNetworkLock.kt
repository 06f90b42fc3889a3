/*
 * Serialises publication attempts behind the coordinator's networkMutex, so one attempt holds the
 * lock at a time. Each attempt runs through coordinator.resultOf, which turns its diary or its
 * failure into a Result.
 */
package sg.weltevio.next.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock
import sg.weltevio.next.data.local.LocalDiaryDraft
import sg.weltevio.next.domain.model.Diary

internal class PublishWithNetworkLock(
    private val coordinator: DiaryDraftSyncCoordinator,
    private val ownerId: String,
    private val clientId: String,
    private val requestedSnapshot: LocalDiaryDraft?,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<Diary> = coordinator.networkMutex.withLock {
        coordinator.resultOf {
            PublishAttempt(coordinator, ownerId, clientId, scope, requestedSnapshot).invoke()
        }
    }
}
