/*
 * Builds a DiaryDraftSyncCoordinator wired to Android file storage and the DiaryRepository. The
 * coordinator gets an IO-backed supervisor scope, the user store's owner ids, a per-owner local
 * draft list, and an anonymous DiaryDraftRemote that forwards list, save, delete, publish
 * preparation and publish to the repository. Save, delete and publish preparation first copy the
 * images of local-only drafts into the owner's image archive, and stop there if that fails. Errors
 * come back as Result.failure, except cancellations that are not timeouts, which are rethrown.
 * Sync is allowed only when the cached user is the owner and is Pro.
 */
package sg.weltevio.next.data.repository

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import sg.weltevio.next.data.local.DiaryDraftImageArchive
import sg.weltevio.next.data.local.DiaryDraftStore
import sg.weltevio.next.data.local.LocalDiaryDraft
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.domain.model.CloudDiaryDraft
import sg.weltevio.next.domain.model.CloudDiaryDraftPage
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.DiaryImage
import sg.weltevio.next.ui.screens.prepareDiaryDraftImagePayload

internal fun Context.createDiaryDraftSyncCoordinator(
    repository: DiaryRepository,
    userStore: UserStore,
): DiaryDraftSyncCoordinator {
    // Inside the anonymous remote object `this` is the remote, so the receiver is kept under its
    // own name for the lambdas and overrides below.
    val context: Context = this
    // With a SupervisorJob, one failed child job does not cancel the scope's other jobs;
    // Dispatchers.IO suits the file and network work done here.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    return DiaryDraftSyncCoordinator(
        scope = scope,
        owners = userStore.userOid,
        storeForOwner = { ownerId ->
            DiaryDraftStore(context.applicationContext, ownerId).drafts
        },
        remote = object : DiaryDraftRemote {
            override suspend fun list(ownerId: String): Result<CloudDiaryDraftPage> =
                repository.listCloudDrafts(ownerId)

            // Runs the same image check that save runs first, but with no archiving or network
            // call.
            override fun validateSave(snapshot: LocalDiaryDraft) {
                requireDraftOwnedCloudImages(snapshot)
            }

            override suspend fun save(
                ownerId: String,
                snapshot: LocalDiaryDraft,
            ): Result<CloudDiaryDraft> {
                // The image check and archiving come before the repository call, so if either
                // throws, no save request is sent and the error is returned as a failure.
                try {
                    requireDraftOwnedCloudImages(snapshot)
                    protectLocalOnlyImages(
                        ownerId = ownerId,
                        archive = DiaryDraftImageArchive(
                            DiaryDraftImageArchive.ownerDirectory(context.filesDir, ownerId)
                        ),
                    )
                } catch (error: Exception) {
                    // withTimeout throws TimeoutCancellationException, a subclass of
                    // CancellationException; keeping it out of the rethrow turns a 90-second
                    // timeout into a failed Result, while real cancellation still propagates to
                    // the caller.
                    if (error is CancellationException &&
                        error !is TimeoutCancellationException
                    ) {
                        throw error
                    }
                    return Result.failure(error)
                }
                val draft = snapshot.draft
                // A draft with no audience is saved as DiaryAudience.allClosed(), the same default
                // that publish uses.
                return repository.saveCloudDraft(
                    draftOid = snapshot.cloudOid,
                    clientId = snapshot.clientId,
                    content = draft.content,
                    images = draft.images,
                    audience = draft.audience ?: DiaryAudience.allClosed(),
                    genderFilter = draft.genderFilter,
                    expectedRevision = snapshot.revision,
                    expectedOwnerOid = ownerId,
                )
            }

            override suspend fun delete(ownerId: String, cloudOid: String): Result<Unit> =
                try {
                    // Local-only images are archived before the cloud draft is deleted; if
                    // archiving throws, the delete request is never made.
                    protectLocalOnlyImages(
                        ownerId = ownerId,
                        archive = DiaryDraftImageArchive(
                            DiaryDraftImageArchive.ownerDirectory(context.filesDir, ownerId)
                        ),
                    )
                    repository.deleteCloudDraft(cloudOid, ownerId)
                } catch (error: Exception) {
                    if (error is CancellationException &&
                        error !is TimeoutCancellationException
                    ) {
                        throw error
                    }
                    Result.failure(error)
                }

            // Returns an archive key for a remote image, reusing the key already remembered for
            // image.oid; otherwise it downloads the bytes, imports them and remembers the mapping,
            // so a second call with the same oid makes no download.
            private suspend fun backupImage(
                ownerId: String,
                archive: DiaryDraftImageArchive,
                image: DiaryImage,
            ): String {
                archive.keyForRemoteImage(image.oid)?.let { return it }
                return withTimeout(90_000L) {
                    val bytes = repository.downloadDraftImage(image, ownerId)
                    // use closes the stream after import, and also records the key while still
                    // returning it.
                    ByteArrayInputStream(bytes).use(archive::`import`).also { key ->
                        archive.rememberRemoteImage(image.oid, key)
                    }
                }
            }

            // Makes sure every image of drafts that exist only locally is kept in the archive.
            private suspend fun protectLocalOnlyImages(
                ownerId: String,
                archive: DiaryDraftImageArchive,
            ) {
                DiaryDraftStore(context, ownerId).listDrafts()
                    .filter { item -> item.cloudOid == null }
                    .forEach { draft ->
                        draftImageSources(draft).forEach { image ->
                            val key = image.archiveKey
                            // An image already in the archive is only read back and the result is
                            // discarded, so any exception from the read stops the surrounding
                            // save, delete or preparation.
                            if (key != null) {
                                archive.read(key)
                            } else {
                                // An image with neither an archive key nor a remote image is
                                // passed over here.
                                image.remoteImage?.let { remoteImage ->
                                    backupImage(ownerId, archive, remoteImage)
                                }
                            }
                        }
                    }
            }

            override suspend fun preparePublish(
                ownerId: String,
                snapshot: LocalDiaryDraft,
            ): Result<LocalDiaryDraft> = try {
                val archive = DiaryDraftImageArchive(
                    DiaryDraftImageArchive.ownerDirectory(context.filesDir, ownerId)
                )
                protectLocalOnlyImages(ownerId, archive)
                // False when there is no cached user or the cached user is someone else, so
                // another account's Pro status never shapes this owner's payloads.
                val isPro = userStore.cachedUser?.let { user ->
                    user.oid == ownerId && user.isPro
                } ?: false
                Result.success(
                    prepareDiaryDraftImages(
                        snapshot = snapshot,
                        backup = { image ->
                            withContext(Dispatchers.IO) {
                                // An image with no archive key must have a remote image to
                                // download, or an IOException is thrown; the download then runs
                                // under this 90-second limit as well as the one inside
                                // backupImage.
                                val key = image.archiveKey ?: withTimeout(90_000L) {
                                    backupImage(
                                        ownerId = ownerId,
                                        archive = archive,
                                        image = image.remoteImage
                                            ?: throw IOException("原图缺失，请重新选择；草稿已保留"),
                                    )
                                }
                                // The returned copy carries archiveKey, which the upload step
                                // below requires through requireNotNull.
                                archive.read(key)
                                image.copy(archiveKey = key)
                            }
                        },
                        upload = { image, index ->
                            withTimeout(90_000L) {
                                val sourceArchiveKey = requireNotNull(image.archiveKey)
                                val payload = prepareDiaryDraftImagePayload(
                                    context = context,
                                    archive = archive,
                                    sourceArchiveKey = sourceArchiveKey,
                                    declaredMimeType = image.mimeType,
                                    isPro = isPro,
                                )
                                // index is passed as the image position and progress is ignored;
                                // getOrThrow turns a failed upload into an exception, which the
                                // catch wraps.
                                val uploaded = repository.uploadDiaryImage(
                                    bytes = payload.bytes,
                                    fileName = "draft-${image.id}.webp",
                                    mimeType = payload.mimeType,
                                    width = payload.width,
                                    height = payload.height,
                                    pos = index,
                                    onProgress = {},
                                    expectedOwnerOid = ownerId,
                                ).getOrThrow()
                                // Mapping the uploaded oid to its source archive key lets a later
                                // backupImage for that oid reuse the local bytes instead of
                                // downloading them.
                                archive.rememberRemoteImage(uploaded.oid, sourceArchiveKey)
                                uploaded
                            }
                        },
                    )
                )
            } catch (error: Exception) {
                // Non-timeout cancellation is rethrown; any other error is wrapped in an
                // IOException that keeps the original as its cause and keeps its message, using
                // the fixed fallback text only when the message is null.
                if (error is CancellationException &&
                    error !is TimeoutCancellationException
                ) {
                    throw error
                }
                Result.failure(
                    IOException(
                        error.message ?: "图片准备失败，原稿已保留，请重试",
                        error,
                    )
                )
            }

            // Publish does no archiving, timeout or exception handling of its own: image oids are
            // taken from the draft images in order, and the snapshot's cloudOid, revision and
            // clientId are sent along with the content.
            override suspend fun publish(
                ownerId: String,
                snapshot: LocalDiaryDraft,
            ): Result<Diary> {
                val draft = snapshot.draft
                return repository.createDiary(
                    content = draft.content,
                    audience = draft.audience ?: DiaryAudience.allClosed(),
                    imageOids = draft.images.map { image -> image.oid },
                    genderFilter = draft.genderFilter,
                    draftOid = snapshot.cloudOid,
                    draftRevision = snapshot.revision,
                    draftClientId = snapshot.clientId,
                    collectionOids = draft.collectionOids,
                    expectedOwnerOid = ownerId,
                )
            }
        },
        canSync = { ownerId ->
            userStore.cachedUser?.let { user ->
                user.oid == ownerId && user.isPro
            } ?: false
        },
    )
}
