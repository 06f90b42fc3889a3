/*
 * Sets the active owner, then for a non-blank owner requests a sync, merges the remote draft list
 * into that owner's local store while holding the network mutex, and finally runs the queue.
 */
package sg.weltevio.next.data.repository

import kotlinx.coroutines.sync.withLock
import sg.weltevio.next.data.local.LocalDiaryDrafts
import sg.weltevio.next.domain.model.CloudDiaryDraftPage

internal suspend fun DiaryDraftSyncCoordinator.runOwnerSync(ownerId: String?) {
    activeOwnerId = ownerId
    if (ownerId.isNullOrBlank()) return
    requestSync(ownerId)
    networkMutex.withLock {
        // The outcome is intentionally ignored; the queue runs either way.
        resultOf {
            requireCurrentOwner(ownerId)
            val page: CloudDiaryDraftPage = timed { remote.list(ownerId) }.getOrThrow()
            val store: LocalDiaryDrafts = storeForOwner(ownerId)
            store.mergeCloudDrafts(page.drafts)
        }
    }
    runQueue(ownerId)
}
