/*
 * Wraps one deletion record in a DeleteAndAcknowledge task and passes it, with the owner id, to
 * the coordinator's automaticBackupRequest instead of running it directly.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.data.local.LocalDiaryDraftDeletion
import sg.weltevio.next.data.local.LocalDiaryDrafts

internal class DeleteDraftBatch(
    private val coordinator: DiaryDraftSyncCoordinator,
    private val ownerId: String,
    private val store: LocalDiaryDrafts,
    private val deletion: LocalDiaryDraftDeletion,
) : suspend () -> Unit {
    override suspend fun invoke() {
        coordinator.automaticBackupRequest(
            ownerId,
            DeleteAndAcknowledge(coordinator = coordinator, store = store, deletion = deletion, ownerId = ownerId),
        )
    }
}
