/*
 * Uploads one queued draft to the cloud only when it still needs it. It skips drafts with pending
 * cleanup, a recorded publication attempt, no stored draft, a clean, recovery or conflicted state,
 * or empty content. Otherwise it validates the save, begins it, uploads it and acknowledges it.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.data.local.LocalDiaryDraft
import sg.weltevio.next.data.local.LocalDiaryDrafts

internal class SaveQueuedDraft(
    private val coordinator: DiaryDraftSyncCoordinator,
    private val ownerId: String,
    private val queued: LocalDiaryDraft,
    private val store: LocalDiaryDrafts,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val ownerClient = ownerId to queued.clientId
        if (coordinator.pendingPublicationCleanup.containsKey(ownerClient)) return
        if (store.publicationAttempt(queued.clientId) != null) return
        val current = store.getDraft(queued.clientId) ?: return
        if (!current.isDirty || current.recoveryOfClientId != null || current.cloudConflictRevision != null) return
        // A pending cloud save snapshot is used if there is one, falling back to the current
        // draft.
        val snapshot = store.pendingCloudSave(queued.clientId) ?: current
        if (snapshot.draft.content.isBlank() && snapshot.draft.images.isEmpty()) return
        coordinator.remote.validateSave(snapshot)
        store.beginCloudSave(snapshot)
        // getOrThrow rethrows an upload failure, which leaves the save begun but unacknowledged.
        val cloud = coordinator.timed(SaveCloudDraft(coordinator = coordinator, ownerId = ownerId, snapshot = snapshot)).getOrThrow()
        store.acknowledgeCloudSave(snapshot.clientId, snapshot.localVersion, cloud)
        val latest = store.getDraft(snapshot.clientId)
        if (
            latest?.isDirty == true &&
            latest.cloudConflictRevision == null
        ) {
            // The draft was edited again while the upload ran; schedule another sync.
            coordinator.requestSync(ownerId)
        }
    }
}
