/*
 * Pulls this owner's cloud drafts through the coordinator's timed wrapper and merges them into the
 * local store.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.data.local.LocalDiaryDrafts

internal class CloudDraftMerge(
    private val coordinator: DiaryDraftSyncCoordinator,
    private val ownerId: String,
    private val store: LocalDiaryDrafts
) {
    suspend operator fun invoke() {
        coordinator.requireCurrentOwner(ownerId)
        // A failed fetch throws at getOrThrow, so the local store is not merged.
        val page = coordinator.timed {
            CloudDraftPageFetch(
            coordinator = coordinator,
            ownerId = ownerId
        )()
        }.getOrThrow()
        store.mergeCloudDrafts(page.drafts)
    }
}
