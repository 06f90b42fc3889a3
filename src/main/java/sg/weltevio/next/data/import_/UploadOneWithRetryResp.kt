/*
 * Runs one upload attempt for an item. It asks the API for signed upload targets, PUTs each
 * prepared image to its target, then confirms completion with the collected upload ids. The caller
 * holds the attempt counter and the last job progress in Ref cells, so this function reads the
 * attempt number and updates the progress it saw.
 */
package sg.weltevio.next.data.import_

import java.io.IOException
import kotlin.jvm.internal.Ref

private suspend fun KehuaImportEngine.uploadOneWithRetryResp(
    uploadParts: List<KehuaImportEngine.PreparedImagePart>,
    itemOid: String,
    forceRetry: Boolean,
    attempt: Ref.IntRef,
    lastProgress: Ref.ObjectRef<JobProgress?>,
    totalUploadBytes: Long
): KehuaImportEngine.UploadItemAttemptResponse {
    val currentUploadBytes = LongArray(uploadParts.size)
    val currentUploadBytesLock = Any()
    // Any attempt after the first (attempt above 0) is sent with forceRetry true, even if the
    // caller passed false.
    val response = api.initItemUpload(
        InitItemUploadRequest(
            itemOid = itemOid,
            forceRetry = forceRetry || attempt.element > 0,
            images = uploadParts.map { it.toUploadMeta() }
        )
    )
    val data = response.data
    // Keeps the previous progress when the response carries none.
    lastProgress.element = data.jobProgress ?: lastProgress.element
    // An item that is already DONE or SKIPPED needs no upload, so the init response is returned as
    // is.
    if (response.code == 0 && data.error == 0 && (data.item?.state == KehuaItemState.DONE || data.item?.state == KehuaItemState.SKIPPED)) {
        return KehuaImportEngine.UploadItemAttemptResponse(response.code, response.msg, data.error, data.msg, data.item, data.jobProgress)
    }
    if (response.code != 0 || data.error != 0) {
        return KehuaImportEngine.UploadItemAttemptResponse(response.code, response.msg, data.error, data.msg, data.item, data.jobProgress)
    }
    val targets = data.uploads.sortedWith(UploadTargetIndexComparator())
    // Targets are paired with parts by position after sorting by index, so a count mismatch aborts
    // the attempt.
    if (targets.size != uploadParts.size) throw IOException("上传链接数量不匹配")
    val uploadIds = mutableListOf<String>()
    targets.zip(uploadParts).forEachIndexed { index, (target, part) ->
        uploadSignedKehuaImage(target, part) { bytesWritten ->
            synchronized(currentUploadBytesLock) {
                // Each image has its own slot, and the slots are summed, so the published progress
                // covers all images, e.g. 300 + 500 of 1000 bytes.
                currentUploadBytes[index] = bytesWritten
                publishCurrentImageUploadProgress(
                    currentUploadBytes.sum(),
                    totalUploadBytes,
                    uploadParts.size
                )
            }
        }
        // Sets the finished image to its full length so later sums count it as complete.
        currentUploadBytes[index] = part.contentLength
        uploadIds.add(target.uploadId)
    }
    val complete = api.completeItemUpload(CompleteItemUploadRequest(itemOid, uploadIds))
    val completeData = complete.data
    return KehuaImportEngine.UploadItemAttemptResponse(complete.code, complete.msg, completeData.error, completeData.msg, completeData.item, completeData.jobProgress)
}
