/*
 * Lists the owner's cloud drafts from the coordinator's remote and returns the fetch outcome as a
 * Result.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.domain.model.CloudDiaryDraftPage

internal class RefreshPage(
    private val coordinator: DiaryDraftSyncCoordinator,
    private val ownerId: String,
) {
    suspend operator fun invoke(): Result<CloudDiaryDraftPage> = coordinator.remote.list(ownerId)
}
