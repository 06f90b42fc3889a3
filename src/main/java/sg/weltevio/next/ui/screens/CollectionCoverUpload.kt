package sg.weltevio.next.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.LocalMedia

/**
 * uploadingCover is reset on both success and failure, so the spinner never stays on after this
 * returns.
 */
private suspend fun uploadCollectionCover(
    context: Context,
    media: LocalMedia,
    repository: DiaryRepository,
    uploadProgress: MutableState<Float>,
    scope: CoroutineScope,
    sessionUploadedCoverOid: MutableState<String?>,
    coverOid: MutableState<String?>,
    coverRemotePath: MutableState<String?>,
    localCoverUri: MutableState<Uri?>,
    coverChanged: MutableState<Boolean>,
    uploadingCover: MutableState<Boolean>
) {
    uploadCompressedDiaryImage(
        context,
        media.uri,
        repository,
        true,
        "collection-cover",
        { progress -> uploadProgress.value = progress }
    ).onSuccess { image ->
        discardSessionUploadedCover(scope, sessionUploadedCoverOid, repository, image.oid)
        coverOid.value = image.oid
        coverRemotePath.value = image.path
        // The local preview is dropped once the remote path is set.
        localCoverUri.value = null
        coverChanged.value = true
        sessionUploadedCoverOid.value = image.oid
        uploadingCover.value = false
    }.onFailure { error ->
        uploadingCover.value = false
        // On failure coverOid and coverRemotePath keep their earlier values.
        localCoverUri.value = null
        Toast.makeText(context, error.message ?: "封面上传失败", Toast.LENGTH_SHORT).show()
    }
}
