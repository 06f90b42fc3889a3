/*
 * Checks that the owner is current, then fetches the cloud draft page through the timed wrapper
 * and merges it into the local store.
 */
package sg.weltevio.next.data.repository

import kotlin.jvm.internal.Ref
import sg.weltevio.next.data.local.LocalDiaryDrafts

internal class ListDraftsForReconciliation(
    private val coordinator: DiaryDraftSyncCoordinator,
    private val ownerId: String,
    private val listedForReconciliation: Ref.BooleanRef,
    private val store: LocalDiaryDrafts,
) : suspend () -> Unit {
    override suspend fun invoke() {
        coordinator.requireCurrentOwner(ownerId)
        // The flag is set before fetching, so it stays true even if the fetch throws.
        listedForReconciliation.element = true
        val cloudPage = coordinator.timed(FetchDraftPage(coordinator = coordinator, ownerId = ownerId)).getOrThrow()
        store.mergeCloudDrafts(cloudPage.drafts)
    }
}
