/*
 * Holds the state of one diary image in the upload list: its local or remote source, upload
 * progress and error, and the identifiers needed to persist it.
 */
package sg.weltevio.next.ui.screens

import android.net.Uri
import sg.weltevio.next.data.local.LocalDiaryImage
import sg.weltevio.next.domain.model.DiaryImage

internal data class DiaryImageUploadItem(
    val id: String,
    val localUri: Uri? = null,
    val remoteImage: DiaryImage? = null,
    val archiveKey: String? = null,
    val mimeType: String? = null,
    val remoteClientId: String? = null,
    val progress: Float = 0f,
    val isUploading: Boolean = false,
    val error: String? = null,
    val imageId: String = id,
) {
    /**
     * Passes the persisted fields to LocalDiaryImage by position, so their order must match its
     * constructor; localUri, progress, isUploading and error are not carried over. imageId
     * defaults to id unless it is set separately.
     */
    fun persisted(): LocalDiaryImage = LocalDiaryImage(
        imageId,
        archiveKey,
        mimeType,
        remoteImage,
        remoteClientId,
    )
}
