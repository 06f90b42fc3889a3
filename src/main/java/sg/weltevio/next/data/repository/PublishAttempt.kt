/*
 * Publishes one local draft for an owner and keeps local state consistent around the network call.
 * A publication already on the server but not yet cleaned up locally is reused. Otherwise the
 * remote prepares a snapshot, the store records the attempt and the coordinator publishes. The
 * outcome is cached in pendingPublicationCleanup before local completion and a sync request.
 */
package sg.weltevio.next.data.repository

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.local.LocalDiaryDraft
import sg.weltevio.next.data.local.LocalDiaryDrafts
import sg.weltevio.next.domain.model.Diary

internal class PublishAttempt(
    private val coordinator: DiaryDraftSyncCoordinator,
    private val ownerId: String,
    private val clientId: String,
    private val scope: CoroutineScope,
    private val requestedSnapshot: LocalDiaryDraft?,
) {
    suspend operator fun invoke(): Diary {
        coordinator.requireCurrentOwner(ownerId)
        val key = ownerId to clientId
        val store: LocalDiaryDrafts = coordinator.storeForOwner(ownerId)
        // A publication that already reached the server only needs its local cleanup retried.
        val published = coordinator.pendingPublicationCleanup[key] ?: run {
            val drafts = requestedSnapshot
            // An earlier attempt that never finished may or may not have been published.
            if (store.publicationAttempt(clientId) != null) {
                throw DiaryPublicationOutcomeUnknownException(clientId)
            }
            val current = store.getDraft(clientId) ?: throw IOException("这条草稿已移除，请返回草稿箱。")
            val candidate = (drafts ?: throw IOException("未找到待发布草稿。"))
                .copy(cloudOid = current.cloudOid, revision = current.revision)
            val snapshot = coordinator.remote.preparePublish(ownerId, candidate).getOrThrow()
            coordinator.requireCurrentOwner(ownerId)
            // The prepared snapshot must match the candidate's client id and local version;
            // otherwise require throws before anything is recorded.
            require(
                snapshot.clientId == candidate.clientId &&
                    snapshot.localVersion == candidate.localVersion,
            )
            // This is recorded before publishing, so an interrupted attempt leaves a marker that
            // later calls turn into an outcome-unknown error.
            store.beginPublication(clientId, snapshot)
            coordinator.resultOf {
                coordinator.publishOutcome(ownerId, snapshot)
            }.getOrElse {
                // Only an explicit rejection clears the marker and rethrows it; if clearing fails,
                // the attempt stays unresolved.
                if (it is DiaryPublicationRejectedException) {
                    try {
                        store.clearPublicationAttempt(clientId)
                    } catch (cause: Exception) {
                        if (cause is CancellationException) throw cause
                        throw DiaryPublicationOutcomeUnknownException(clientId, cause)
                    }
                    throw it
                }
                // Any other failure leaves the marker in place, since the server may have
                // published.
                throw DiaryPublicationOutcomeUnknownException(clientId, it)
            }.let { DiaryDraftSyncCoordinator.Published(snapshot, it) }.also {
                // The result is cached so that a retry after a failed cleanup skips the network
                // and goes straight to completePublish.
                coordinator.pendingPublicationCleanup[key] = it
            }
        }
        try {
            store.completePublish(clientId, published.snapshot.localVersion)
            coordinator.pendingPublicationCleanup.remove(key)
        } catch (cause: Exception) {
            if (cause is CancellationException) throw cause
            coordinator.requestSync(ownerId)
            throw PublishedDiaryCleanupException(published.diary, cause)
        }
        coordinator.requestSync(ownerId)
        return published.diary
    }
}
