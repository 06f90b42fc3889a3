/*
 * Fetches the owner's cloud draft page under coordinator.timed and merges its drafts into the
 * owner's local store. It then requests a sync and returns the page; a failed fetch throws before
 * anything is merged.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.domain.model.CloudDiaryDraftPage

internal class RefreshAndMerge(
    private val coordinator: DiaryDraftSyncCoordinator,
    private val ownerId: String,
) {
    suspend operator fun invoke(): CloudDiaryDraftPage {
        coordinator.requireCurrentOwner(ownerId)
        val page = coordinator.timed { RefreshPage(coordinator, ownerId).invoke() }.getOrThrow()
        coordinator.storeForOwner(ownerId).mergeCloudDrafts(page.drafts)
        coordinator.requestSync(ownerId)
        return page
    }
}
