/*
 * Issues the remote delete for one local deletion record, keyed by the owner and the record's
 * cloudOid, and returns the remote Result unchanged.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.data.local.LocalDiaryDraftDeletion

internal class DeleteCloudDraft(
    private val coordinator: DiaryDraftSyncCoordinator,
    private val ownerId: String,
    private val deletion: LocalDiaryDraftDeletion,
) : suspend () -> Result<Unit> {
    override suspend fun invoke(): Result<Unit> {
        val cloudOid = deletion.cloudOid
        return coordinator.remote.delete(ownerId, cloudOid)
    }
}
