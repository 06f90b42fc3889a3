package sg.weltevio.next.ui.screens

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads a picked image for a sticker upload as it is (a GIF keeps its frames). Null when the
 * image cannot be read.
 */
internal suspend fun prepareStickerUpload(context: Context, uri: Uri): StickerUploadPayload? = withContext(Dispatchers.IO) {
    val bytes = runCatching {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()?.takeIf { it.isNotEmpty() } ?: return@withContext null
    val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
    StickerUploadPayload(bytes, mimeType, "sticker.${mimeType.substringAfter('/')}")
}
