/*
 * Uploads picked images as stickers one at a time. Each new sticker is prepended to the in-memory
 * list, and the favorite categories are rebuilt. At the end, one toast reports how many uploads
 * succeeded and how many failed.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.repository.StickerRepository
import sg.weltevio.next.data.repository.withFavoriteStickers
import sg.weltevio.next.domain.model.Sticker
import sg.weltevio.next.domain.model.StickerCategory

internal suspend fun uploadStickers(
    uris: List<Uri>,
    app: NextApplication,
    myUserOid: String,
    currentContext: Context,
    stickerRepository: StickerRepository,
    stickersState: MutableState<List<Sticker>>,
    stickerCategoriesState: MutableState<List<StickerCategory>>,
) {
    var uploadOk = 0
    var uploadFail = 0
    for (uri in uris) {
        // Stop silently if the signed-in account has changed meanwhile.
        val activeUserOid =
            app.authRepository.getCachedCurrentUser()?.oid ?: return
        if (activeUserOid != myUserOid) return
        // A null result from prepareStickerUpload counts as a failure, and that URI is never sent
        // to the repository.
        val prepared = prepareStickerUpload(currentContext, uri)
        if (prepared == null) {
            uploadFail++
            continue
        }
        val result =
            stickerRepository.uploadSticker(
                bytes = prepared.bytes,
                fileName = prepared.fileName,
                mimeType = prepared.mimeType,
                onProgress = {},
            )
        // onSuccess is inline, so the returns inside it leave uploadStickers itself: an account
        // switch after an upload skips the remaining URIs and the toast.
        result.onSuccess { sticker ->
            val currentUserOid =
                app.authRepository.getCachedCurrentUser()?.oid ?: return
            if (currentUserOid != myUserOid) return
            // The newest upload goes first: with [a, b] in state, uploading c gives [c, a, b].
            stickersState.value =
                listOf(sticker) + stickersState.value
            stickerCategoriesState.value =
                withFavoriteStickers(stickerCategoriesState.value, stickersState.value)
            uploadOk++
        }
        // A Result is either a success or a failure, so each fully processed URI adds to exactly
        // one counter.
        if (result.exceptionOrNull() != null) uploadFail++
    }
    // Example: 3 URIs with one that cannot be prepared shows the second message, 2 added and 1
    // failed; an empty list shows the first message with 0.
    val summary =
        if (uploadFail == 0) {
            "已添加 $uploadOk 张表情"
        } else {
            "已添加 $uploadOk 张，${uploadFail} 张失败，可重新选择失败的图片"
        }
    Toast.makeText(currentContext, summary, Toast.LENGTH_LONG).show()
}
