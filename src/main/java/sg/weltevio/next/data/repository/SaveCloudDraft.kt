/*
 * Uploads one local draft snapshot for the owner through the coordinator's remote save and returns
 * the Result holding the cloud draft it yields.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.data.local.LocalDiaryDraft
import sg.weltevio.next.domain.model.CloudDiaryDraft

internal class SaveCloudDraft(
    private val coordinator: DiaryDraftSyncCoordinator,
    private val ownerId: String,
    private val snapshot: LocalDiaryDraft,
) : suspend () -> Result<CloudDiaryDraft> {
    override suspend fun invoke(): Result<CloudDiaryDraft> = coordinator.remote.save(ownerId, snapshot)
}
