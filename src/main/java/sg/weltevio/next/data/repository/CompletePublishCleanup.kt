/*
 * Retries the local side of a publication the server already accepted: it completes the draft
 * version in the store, then drops the pending cleanup entry.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.data.local.LocalDiaryDrafts

internal class CompletePublishCleanup(
    private val store: LocalDiaryDrafts,
    private val key: Pair<String, String>,
    private val value: DiaryDraftSyncCoordinator.Published,
    private val coordinator: DiaryDraftSyncCoordinator,
) {
    fun invoke(): DiaryDraftSyncCoordinator.Published? {
        store.completePublish(key.second, value.snapshot.localVersion)
        // Returns the removed entry, or null if none was pending for this key.
        return coordinator.pendingPublicationCleanup.remove(key)
    }
}
