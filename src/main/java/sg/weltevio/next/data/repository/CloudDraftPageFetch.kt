/*
 * Lists one owner's cloud drafts through the coordinator's remote source, returning the outcome as
 * a Result.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.domain.model.CloudDiaryDraftPage

internal class CloudDraftPageFetch(
    private val coordinator: DiaryDraftSyncCoordinator,
    private val ownerId: String
) {
    suspend operator fun invoke(): Result<CloudDiaryDraftPage> =
        coordinator.remote.list(ownerId)
}
