package sg.weltevio.next.ui.screens

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the picked or cropped image for a background upload. The MIME type comes from the content
 * resolver (JPEG when it names none), and the file name carries the matching extension. Null when
 * the image can't be read.
 */
internal suspend fun prepareBackgroundUpload(context: Context, uri: Uri): BackgroundUploadPayload? =
    withContext(Dispatchers.IO) {
        val bytes = runCatching {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull()
        if (bytes == null || bytes.isEmpty()) return@withContext null
        val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "jpg"
        BackgroundUploadPayload(bytes, mimeType, "background.$extension")
    }
