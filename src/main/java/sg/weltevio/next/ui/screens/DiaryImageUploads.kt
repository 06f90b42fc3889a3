package sg.weltevio.next.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sg.weltevio.next.data.local.DiaryDraftImageArchive
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.data.repository.rethrowIfCancellation

/**
 * Replaces the item with [id] by [transform] of it. An id no longer in the list is ignored, so a
 * late upload callback for a removed image changes nothing.
 */
internal fun SnapshotStateList<DiaryImageUploadItem>.updateUpload(
    id: String,
    transform: (DiaryImageUploadItem) -> DiaryImageUploadItem
) {
    val index = indexOfFirst { it.id == id }
    if (index >= 0) this[index] = transform(this[index])
}

/**
 * Adds a picked image to the composer grid, keeps a copy in the owner's draft archive and then
 * uploads it. [onChanged] runs once the local copy is kept and again after the upload, so the draft
 * records each step; [onLocalArchiveFailed] runs when the local copy cannot be made.
 */
internal fun addUpload(
    uri: Uri,
    imageUploads: SnapshotStateList<DiaryImageUploadItem>,
    diaryRepository: DiaryRepository,
    context: Context,
    scope: CoroutineScope,
    isPro: Boolean,
    ownerId: String,
    imageArchive: DiaryDraftImageArchive,
    draftClientId: () -> String?,
    onChanged: () -> Unit,
    onLocalArchiveFailed: () -> Unit
) {
    val id = UUID.randomUUID().toString()
    // The picked uri is shown until the archived copy replaces it.
    imageUploads.add(
        DiaryImageUploadItem(
            id = id,
            localUri = uri,
            mimeType = context.contentResolver.getType(uri),
            isUploading = true
        )
    )
    scope.launch {
        try {
            val key = withContext(Dispatchers.IO) {
                context.contentResolver.openInputStream(uri)?.use(imageArchive::import)
                    ?: throw IOException("本机图片保存失败，请重新选择")
            }
            imageUploads.updateUpload(id) {
                it.copy(localUri = Uri.fromFile(imageArchive.file(key)), archiveKey = key)
            }
        } catch (error: Exception) {
            error.rethrowIfCancellation()
            imageUploads.updateUpload(id) {
                it.copy(isUploading = false, error = error.message ?: "本机图片保存失败，请重新选择")
            }
            onLocalArchiveFailed()
            return@launch
        }
        onChanged()
        uploadArchivedImage(id, imageUploads, diaryRepository, context, isPro, ownerId, imageArchive, draftClientId(), onChanged)
    }
}

/**
 * Uploads a failed image again, first bringing its original back into the archive when only the
 * remote copy is known. [onDone] runs after a successful upload.
 */
internal fun resumeUpload(
    id: String,
    imageUploads: SnapshotStateList<DiaryImageUploadItem>,
    diaryRepository: DiaryRepository,
    context: Context,
    scope: CoroutineScope,
    isPro: Boolean,
    ownerId: String,
    imageArchive: DiaryDraftImageArchive,
    draftClientId: String?,
    onDone: () -> Unit
) {
    val item = imageUploads.firstOrNull { it.id == id } ?: return
    // A second tap while the retry runs starts nothing new.
    if (item.isUploading) return
    imageUploads.updateUpload(id) { it.copy(isUploading = true, error = null, progress = 0f) }
    scope.launch {
        try {
            val archived = resolveArchivedUploadItem(item, imageArchive, diaryRepository, ownerId)
            imageUploads.updateUpload(id) {
                it.copy(localUri = archived.localUri, archiveKey = archived.archiveKey)
            }
        } catch (error: Exception) {
            error.rethrowIfCancellation()
            imageUploads.updateUpload(id) {
                it.copy(isUploading = false, error = error.message ?: "图片上传失败，请重试")
            }
            return@launch
        }
        uploadArchivedImage(id, imageUploads, diaryRepository, context, isPro, ownerId, imageArchive, draftClientId, onDone)
    }
}

/** Takes the image out of the grid and lets the caller save the change. */
internal fun removeUpload(
    item: DiaryImageUploadItem,
    imageUploads: SnapshotStateList<DiaryImageUploadItem>,
    onRemoved: () -> Unit
) {
    if (imageUploads.removeAll { it.id == item.id }) onRemoved()
}

/**
 * Compresses the archived image and uploads it under [ownerId]. The uploaded image is tied to the
 * draft [draftClientId] it was sent for, and its oid is linked to the archive entry.
 */
private suspend fun uploadArchivedImage(
    id: String,
    imageUploads: SnapshotStateList<DiaryImageUploadItem>,
    diaryRepository: DiaryRepository,
    context: Context,
    isPro: Boolean,
    ownerId: String,
    imageArchive: DiaryDraftImageArchive,
    draftClientId: String?,
    onDone: () -> Unit
) {
    val item = imageUploads.firstOrNull { it.id == id } ?: return
    val key = item.archiveKey ?: return
    try {
        val payload = prepareDiaryDraftImagePayload(
            context = context,
            archive = imageArchive,
            sourceArchiveKey = key,
            declaredMimeType = item.mimeType,
            isPro = isPro
        )
        val image = diaryRepository.uploadDiaryImage(
            bytes = payload.bytes,
            fileName = "draft-${item.imageId}.webp",
            mimeType = payload.mimeType,
            width = payload.width,
            height = payload.height,
            pos = imageUploads.indexOfFirst { it.id == id },
            onProgress = { progress -> imageUploads.setUploadProgress(id, progress) },
            expectedOwnerOid = ownerId
        ).getOrThrow()
        withContext(Dispatchers.IO) { rememberArchivedUploadImage(imageArchive, image, item) }
        imageUploads.updateUpload(id) {
            it.copy(remoteImage = image, remoteClientId = draftClientId, isUploading = false, progress = 1f, error = null)
        }
    } catch (error: Exception) {
        error.rethrowIfCancellation()
        imageUploads.updateUpload(id) {
            it.copy(isUploading = false, error = error.message ?: "图片上传失败，请重试")
        }
        return
    }
    onDone()
}
