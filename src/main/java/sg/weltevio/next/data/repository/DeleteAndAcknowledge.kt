/*
 * Deletes a draft's cloud copy through the coordinator's timed wrapper, then acknowledges that
 * delete in the local store.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.data.local.LocalDiaryDraftDeletion
import sg.weltevio.next.data.local.LocalDiaryDrafts

internal class DeleteAndAcknowledge(
    private val coordinator: DiaryDraftSyncCoordinator,
    private val store: LocalDiaryDrafts,
    private val deletion: LocalDiaryDraftDeletion,
    private val ownerId: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        coordinator.timed(DeleteCloudDraft(coordinator = coordinator, ownerId = ownerId, deletion = deletion)).getOrThrow()
        // This line is reached only when the delete succeeded, because getOrThrow rethrows a
        // failure and skips the acknowledgement.
        store.acknowledgeCloudDelete(deletion.cloudOid)
    }
}
