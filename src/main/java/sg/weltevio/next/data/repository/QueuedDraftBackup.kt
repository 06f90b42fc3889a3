/*
 * Submits a save of one queued local draft to the coordinator as an automatic backup request for
 * the owner.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.data.local.LocalDiaryDraft
import sg.weltevio.next.data.local.LocalDiaryDrafts

internal class QueuedDraftBackup(
    private val coordinator: DiaryDraftSyncCoordinator,
    private val ownerId: String,
    private val queued: LocalDiaryDraft,
    private val store: LocalDiaryDrafts
) {
    suspend operator fun invoke() {
        // SaveQueuedDraft is built here but only passed as block, so the coordinator controls when
        // it is invoked.
        coordinator.automaticBackupRequest(
            ownerId = ownerId,
            block = SaveQueuedDraft(
                coordinator = coordinator,
                ownerId = ownerId,
                queued = queued,
                store = store
            )
        )
    }
}
