/*
 * Readies a local diary draft's images for publishing. draftImageSources reconciles the draft's
 * local image entries with its remote image list. requireDraftOwnedCloudImages checks that the
 * images were uploaded under the snapshot's clientId. prepareDiaryDraftImages backs up each
 * source, uploads it in order and rebuilds the draft from the results.
 */
package sg.weltevio.next.data.repository

import java.io.IOException
import sg.weltevio.next.data.local.LocalDiaryDraft
import sg.weltevio.next.data.local.LocalDiaryImage
import sg.weltevio.next.domain.model.DiaryImage

internal fun draftImageSources(snapshot: LocalDiaryDraft): List<LocalDiaryImage> {
    // Older drafts only carry remote images; wrap them as local entries.
    if (snapshot.draft.localImages.isEmpty()) {
        // Ids take the form "legacy-<index>-<oid>", so the first image gets "legacy-0-<oid>".
        return snapshot.draft.images.mapIndexed { index, image ->
            LocalDiaryImage(
                id = "legacy-$index-${image.oid}",
                remoteImage = image
            )
        }
    }
    val images = snapshot.draft.localImages
    val imagesFromList = images
        .mapNotNull { it.remoteImage }
    // Entries without a remote image are dropped by mapNotNull, so the remaining ones must equal
    // draft.images in the same order.
    if (imagesFromList != snapshot.draft.images) {
        throw IOException("草稿图片记录不一致，原稿已保留，请重新打开后检查图片")
    }
    return images
}

internal fun requireDraftOwnedCloudImages(snapshot: LocalDiaryDraft) {
    val images = draftImageSources(snapshot)
    if (images.isEmpty()) return
    // Drafts holding only legacy images skip the ownership check once they already have a
    // cloudOid.
    if (snapshot.draft.localImages.isEmpty() && snapshot.cloudOid != null) return
    for (img in images) {
        if (img.remoteImage == null || img.remoteClientId != snapshot.clientId) {
            throw IOException("图片已保留在本机，请打开此草稿完成图片上传后再同步")
        }
    }
}

@Throws(IOException::class)
internal suspend fun prepareDiaryDraftImages(
    snapshot: LocalDiaryDraft,
    backup: suspend (LocalDiaryImage) -> LocalDiaryImage,
    upload: suspend (image: LocalDiaryImage, sortOrder: Int) -> DiaryImage,
): LocalDiaryDraft {
    val sources = draftImageSources(snapshot)
    if (sources.isEmpty()) return snapshot

    // Every backup finishes before any upload starts, so a failed backup stops the run before
    // anything is uploaded.
    val backedUp = sources.map { image ->
        val backup = backup(image)
        if (backup.id != image.id) throw IOException("图片尚未安全保存在本机，发布已暂停")
        if (backup.archiveKey.isNullOrBlank()) throw IOException("图片尚未安全保存在本机，发布已暂停")
        backup
    }

    val uploaded = backedUp.mapIndexed { index, image ->
        val newRemote = upload(image, index)
        image.copy(remoteImage = newRemote, remoteClientId = snapshot.clientId)
    }

    // Both lists are built from one list, so draftImageSources accepts the result.
    val updatedDraft = snapshot.draft.copy(
        images = uploaded.map { requireNotNull(it.remoteImage) },
        localImages = uploaded
    )

    return snapshot.copy(draft = updatedDraft)
}
