/*
 * Fetches the owner's page of cloud drafts from the coordinator's remote list call and returns its
 * Result unchanged for callers to unwrap.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.domain.model.CloudDiaryDraftPage

internal class FetchDraftPage(
    private val coordinator: DiaryDraftSyncCoordinator,
    private val ownerId: String,
) : suspend () -> Result<CloudDiaryDraftPage> {
    override suspend fun invoke(): Result<CloudDiaryDraftPage> = coordinator.remote.list(ownerId)
}
